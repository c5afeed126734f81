/*
 * Holds the outcome of an UnzipInstallTask run: the status code, the package name the task was
 * given, and the parsed manifest. That task sets the manifest only on a successful install whose
 * manifest has a non-empty package name.
 */
package io.dcloud.qapp.model;

import io.dcloud.qapp.QAppStatus.StatusCode;
import io.dcloud.qapp.manifest2.AppManifest;

public class InstallResult extends BaseResult {
    private StatusCode status;
    private String packageName;
    private AppManifest manifest;

    public StatusCode getStatus() {
        return status;
    }

    public void setStatus(StatusCode status) {
        this.status = status;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public AppManifest getManifest() {
        return manifest;
    }

    public void setManifest(AppManifest manifest) {
        this.manifest = manifest;
    }
}
