/*
 * Reports a quick app launch with a single GET whose response is ignored. run assembles package,
 * version, device, network and OS details into a query string. Any failure is printed and
 * swallowed. Nothing is posted back, so callers get no success signal.
 */
package io.dcloud.qapp.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import io.dcloud.qapp.log.HttpClient;
import io.dcloud.qapp.log.NetworkInfoHelper;
import io.dcloud.qapp.log.QuickAppHelper;

public class StartupReporter implements Runnable {
    private Context context;
    private String packageName;
    private int version;
    private String deviceId;

    public StartupReporter(Context context, String packageName, int version,
                           String deviceId) {
        // Holding the application context keeps a pending report from pinning an Activity.
        this.context = context.getApplicationContext();
        this.packageName = packageName;
        this.version = version;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        // Values are appended as they are, except the device model and manufacturer, which are
        // URL-encoded; a package name containing & or spaces changes the query.
        StringBuffer sb = new StringBuffer();
        sb.append("package=");
        sb.append(packageName);
        sb.append("&s=1");
        sb.append("&version=");
        sb.append(version);
        sb.append("&p=");
        sb.append("a");
        try {
            // If the host package lookup fails, vb is sent with an empty value.
            sb.append("&vb=");
            sb.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        sb.append("&mc=").append(QuickAppHelper.getChannel(context))
                .append("&deviceId=").append(deviceId)
                .append("&net=").append(NetworkInfoHelper.getNetworkInfo(context).first)
                .append("&md=").append(Uri.encode(Build.MODEL))
                .append("&vd=").append(Uri.encode(Build.MANUFACTURER))
                .append("&os=").append(Build.VERSION.SDK_INT)
                .append("&platformVersion=").append(QuickAppHelper.getPlatformVersion());

        try {
            String url = "https://stream.appvendor.example/quickapp/collect/startup?" + sb.toString();
            // The returned bytes are discarded, and exceptions from the request are printed and
            // dropped.
            HttpClient.get(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
