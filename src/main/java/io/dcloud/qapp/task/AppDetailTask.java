/*
 * Fetches details for one quick app package on a background thread and posts the outcome to a
 * Handler. run builds a query string from the package name, the host app's versionCode, the
 * channel and the platform version, then performs a GET and parses the body with
 * AppDetailResponse.parse. A parsed response is sent with what 1. Any other outcome sends an empty
 * AppDetailResponse with what 0, matching CallbackHandler's codes.
 */
package io.dcloud.qapp.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import io.dcloud.qapp.log.HttpClient;
import io.dcloud.qapp.log.QuickAppHelper;
import io.dcloud.qapp.model.AppDetailResponse;

import java.lang.ref.SoftReference;

public class AppDetailTask implements Runnable {
    private Context context;
    /**
     * Stays null when no handler is given; run then still performs the request but posts nothing.
     */
    private SoftReference<Handler> handlerRef = null;
    private String packageName;

    public AppDetailTask(Context context, String packageName, Handler handler) {
        this.context = context;
        this.packageName = packageName;
        if (handler != null) {
            handlerRef = new SoftReference<Handler>(handler);
        }
    }

    @Override
    public void run() {
        // Yields a query such as package=com.demo&p=a&vb=12&mc=...&platformVersion=..., with
        // values appended unencoded.
        StringBuffer sb = new StringBuffer();
        sb.append("package=");
        sb.append(packageName);
        sb.append("&");
        sb.append("p=a&");

        try {
            sb.append("vb=");
            sb.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            sb.append("&");
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        sb.append("mc=").append(QuickAppHelper.getChannel(context))
                .append("&")
                .append("platformVersion=").append(QuickAppHelper.getPlatformVersion());

        try {
            String url = "https://stream.appvendor.example/quickapp/apps/detail?" + sb.toString();
            byte[] data = HttpClient.get(url);
            if (data != null && 0 < data.length) {
                // Decoded with the platform default charset, which on Android is UTF-8.
                String responseStr = new String(data);
                if (!TextUtils.isEmpty(responseStr)) {
                    AppDetailResponse response = AppDetailResponse.parse(responseStr);
                    // A parse failure falls through to the failure message below.
                    if (response != null && (handlerRef != null && handlerRef.get() != null)) {
                        Message msg = Message.obtain();
                        msg.obj = response;
                        msg.what = 1;
                        handlerRef.get().sendMessage(msg);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (handlerRef != null && handlerRef.get() != null) {
            Message msg = Message.obtain();
            msg.obj = new AppDetailResponse();
            msg.what = 0;
            handlerRef.get().sendMessage(msg);
        }
    }
}
