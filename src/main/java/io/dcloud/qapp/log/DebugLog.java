/*
 * Debug-level logging; a null msg is logged as the text "null".
 */
package io.dcloud.qapp.log;

import android.util.Log;

/**
 * 调试日志
 */
public class DebugLog {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
