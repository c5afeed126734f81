/*
 * Asks the update service whether a newer version of a quick app exists and posts an
 * UpdateResponse to a Handler. run builds the query, performs a GET and parses the body. A parsed
 * reply is stamped with the package name and StatusCode.成功 and sent with what 1. Every other
 * outcome sends a fresh UpdateResponse holding only the package name and a code naming the failed
 * step, with what 0, so CallbackHandler calls onFailure.
 */
package io.dcloud.qapp.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import io.dcloud.qapp.QAppStatus.StatusCode;
import io.dcloud.qapp.log.HttpClient;
import io.dcloud.qapp.log.NetworkInfoHelper;
import io.dcloud.qapp.log.QuickAppHelper;
import io.dcloud.qapp.model.UpdateResponse;

import java.lang.ref.SoftReference;

/**
 * 功能
 * A.版本更新检测
 * 失败
 * A.服务器返回数据为空
 * B.Json解析失败
 * C.网络错误
 */

public class UpdateCheckTask implements Runnable {
    private int version;
    private Context context;
    private String packageName;
    private String deviceId;

    /**
     * Soft reference; once it is cleared, the request still runs but nothing is posted.
     */
    private SoftReference<Handler> handlerRef;

    public UpdateCheckTask(Context context, String packageName, int version, String deviceId, Handler handler) {
        // Uses the application context, so the task does not keep a caller's Activity alive while
        // the network call runs.
        this.context = context.getApplicationContext();
        this.packageName = packageName;
        this.version = version;
        this.deviceId = deviceId;
        if (handler != null) {
            handlerRef = new SoftReference<>(handler);
        }
    }

    @Override
    public void run() {
        // Starts as 成功 and is replaced at the step that fails.
        StatusCode code = StatusCode.成功;
        // Built the same way as the StartupReporter query, minus s=1, with device model and manufacturer encoded.
        StringBuffer sb = new StringBuffer();
        sb.append("package=");
        sb.append(packageName);
        sb.append("&version=");
        sb.append(version);
        sb.append("&p=");
        sb.append("a");
        try {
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
            String url = "https://stream.appvendor.example/quickapp/check/update?" + sb.toString();
            byte[] data = HttpClient.get(url);
            // A null or empty body, or one that decodes to an empty string, gives 服务器返回数据为空.
            if (data != null && 0 < data.length) {
                String responseStr = new String(data);
                if (!TextUtils.isEmpty(responseStr)) {
                    UpdateResponse response = UpdateResponse.parse(responseStr);
                    // parse returns null for malformed JSON, which reaches the else branch as
                    // Json解析失败.
                    if (response != null && (handlerRef != null && handlerRef.get() != null)) {
                        // appId is set from the request, not the reply, so it always names the
                        // package that was checked.
                        response.setAppId(packageName);
                        response.setResultCode(code);
                        Message msg = Message.obtain();
                        msg.obj = response;
                        msg.what = 1;
                        handlerRef.get().sendMessage(msg);
                        return;
                    } else {
                        code = StatusCode.Json解析失败;
                    }
                } else {
                    code = StatusCode.服务器返回数据为空;
                }
            } else {
                code = StatusCode.服务器返回数据为空;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the request or parsing, such as a network failure, is reported as
            // 网络错误.
            code = StatusCode.网络错误;
        }
        // 任何原因没有拿到数据都会走下面
        if (handlerRef != null && handlerRef.get() != null) {
            UpdateResponse response = new UpdateResponse();
            response.setResultCode(code);
            response.setAppId(packageName);
            Message msg = Message.obtain();
            msg.obj = response;
            msg.what = 0;
            handlerRef.get().sendMessage(msg);
        }
    }
}
