/*
 * Reads the device's ANDROID_ID and builds an HTTP User-Agent string for the app.
 */
package io.dcloud.qapp.log;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebSettings;

/**
 * 设备信息
 */
public class DeviceUtils {

    /**
     * 设备标识（ANDROID_ID），取不到时为 ""
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /**
     * 系统默认 UserAgent 后接应用的 UserAgent（如 "包名/版本"）
     */
    public static String buildUserAgent(Context context, String appUserAgent) {
        String ua;
        try {
            ua = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            // When the WebView user agent can't be read, the JVM's http.agent property is used in
            // its place.
            ua = System.getProperty("http.agent");
        }
        // An empty or null appUserAgent returns the base string unchanged, with no trailing space.
        return TextUtils.isEmpty(appUserAgent) ? ua : ua + " " + appUserAgent;
    }
}
