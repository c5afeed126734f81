/*
 * Classifies the active connection from ConnectivityManager into a short type name plus its
 * metered state.
 */
package io.dcloud.qapp.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Pair;

/**
 * 网络信息
 */
public class NetworkInfoHelper {

    /**
     * 当前网络类型（wifi、2g、3g、4g、others、none）及是否按流量计费
     */
    public static Pair<String, Boolean> getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No service, no active network, or a network not yet connected all report none,
        // unmetered.
        if (info == null || !info.isConnected()) {
            return new Pair<>("none", false);
        }
        // Connections that are neither Wi-Fi nor mobile, such as Ethernet or Bluetooth, stay
        // others.
        String type = "others";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = "wifi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    type = "2g";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    type = "4g";
                    break;
                default:
                    type = "3g";
                    break;
            }
        }
        // Metering is the system's own verdict and is independent of the type, so a Wi-Fi network
        // can be metered too.
        return new Pair<>(type, cm.isActiveNetworkMetered());
    }
}
