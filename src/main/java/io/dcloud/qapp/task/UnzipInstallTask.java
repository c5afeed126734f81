/*
 * Installs a downloaded update zip over an existing quick app directory and reports an
 * InstallResult. run unzips next to the zip, deletes the zip, removes the old targetDir, renames
 * the extracted folder into its place and parses manifest.json there; each failed step records its
 * own StatusCode. Success sends a result carrying the manifest, and other paths send one with only
 * the package name and the code. Both use what 1, so a CallbackHandler routes both to onSuccess
 * and the listener must read the status.
 */
package io.dcloud.qapp.task;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import io.dcloud.qapp.QAppStatus.StatusCode;
import io.dcloud.qapp.log.FileUtils;
import io.dcloud.qapp.log.PathUtil;
import io.dcloud.qapp.manifest2.AppManifest;
import io.dcloud.qapp.model.InstallResult;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

import org.json.JSONException;

/**
 * 功能
 * A.文件解压
 * B.设置basePath
 * 失败
 * A.没有更新文件
 * B.文件解压失败
 * C.应用manifest文件不存在
 * D.应用manifest内容为空
 * E.应用manifest解析失败
 * F.应用卸载失败
 * G.文件重命名失败
 */

public class UnzipInstallTask implements Runnable {
    private String packageName;
    private String targetDir;
    private String zipPath;

    /**
     * Null when no handler was passed. A reference cleared by the collector also suppresses the
     * result.
     */
    private SoftReference<Handler> handlerRef;

    public UnzipInstallTask(String packageName,
                            String targetDir,
                            String zipPath,
                            Handler handler) {
        this.packageName = packageName;
        this.targetDir = targetDir;
        this.zipPath = zipPath;
        if (handler != null) {
            handlerRef = new SoftReference<>(handler);
        }
    }

    @Override
    public void run() {
        StatusCode code = StatusCode.成功;
        File zip = new File(zipPath);
        // A missing or zero-byte zip is reported as StatusCode.没有更新文件 without touching targetDir.
        if (zip.exists() && 0 < zip.length()) {
            // For example, /cache/demo.zip extracts into /cache/ plus the name from
            // PathUtil.getDirName and a trailing separator.
            String unzipDir = zip.getParentFile().getAbsolutePath() + File.separator
                    + PathUtil.getDirName(zipPath) + File.separator;
            try {
                FileUtils.unzip(zip, unzipDir);
                File zipDir = new File(unzipDir);
                if (zipDir.exists() && 0 < zipDir.length()) {
                    // 删除下载文件
                    zip.delete();

                    // A trailing separator is stripped so that delete and rename act on the
                    // directory itself: /data/apps/demo/ becomes /data/apps/demo.
                    String dirPath = targetDir;
                    if (targetDir.endsWith(File.separator)) {
                        dirPath = targetDir.substring(0, targetDir.length() - 1);
                    }
                    // The old install is removed before the rename. If removal fails, the
                    // extracted folder is left in place and 应用卸载失败 is reported.
                    if (FileUtils.delete(dirPath)) {
                        if (zipDir.renameTo(new File(dirPath))) {
                            // 检测manifest.json是否存在
                            File manifestFile = new File(targetDir, "manifest.json");
                            // Checked inside targetDir after the rename, so the manifest read is
                            // the newly installed one.
                            if (manifestFile.exists()) {
                                String manifestContent = FileUtils.readFile(manifestFile.getAbsolutePath(), null);
                                if (!TextUtils.isEmpty(manifestContent)) {
                                    try {
                                        AppManifest appManifest = new AppManifest(manifestContent);
                                        if (!TextUtils.isEmpty(appManifest.getPackageName())) {
                                            appManifest.setBasePath(targetDir);
                                            InstallResult result = new InstallResult();
                                            // The package name reported is the one given to the
                                            // constructor, not the manifest's.
                                            result.setPackageName(packageName);
                                            result.setManifest(appManifest);
                                            result.setStatus(code);
                                            if (handlerRef != null && handlerRef.get() != null) {
                                                Message msg = Message.obtain();
                                                msg.obj = result;
                                                msg.what = 1;
                                                handlerRef.get().sendMessage(msg);
                                            }
                                            // Returns even when no handler is left, so the failure
                                            // report below is never sent after a completed
                                            // install.
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        code = StatusCode.应用Manifest解析失败;
                                    }
                                } else {
                                    code = StatusCode.应用Manifest文件内容为空;
                                }
                            } else {
                                code = StatusCode.应用Manifest文件不存在;
                            }
                        } else {
                            code = StatusCode.文件重命名失败;
                        }
                    } else {
                        code = StatusCode.应用卸载失败;
                    }
                } else {
                    code = StatusCode.文件解压失败;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException raised anywhere in this block maps to 文件解压失败.
                code = StatusCode.文件解压失败;
            }
        } else {
            code = StatusCode.没有更新文件;
        }
        if (handlerRef != null && handlerRef.get() != null) {
            InstallResult result = new InstallResult();
            result.setPackageName(packageName);
            result.setStatus(code);
            Message msg = Message.obtain();
            msg.obj = result;
            msg.what = 1;
            handlerRef.get().sendMessage(msg);
        }
    }
}
