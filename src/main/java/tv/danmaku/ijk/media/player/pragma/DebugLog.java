package tv.danmaku.ijk.media.player.pragma;

import android.util.Log;

/**
 * Utility class to log messages.
 */
public class DebugLog {

    /**
     * Logs error message.
     * 
     * @param tag The tag.
     * @param message The error message.
     */
    public static void e(String tag, String message) {
        // These are thin wrappers over android.util.Log, and the caller's tag is used unchanged.
        Log.e(tag, message);
    }

    /**
     * Logs info message.
     * 
     * @param tag The tag.
     * @param message The info message.
     */
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Logs warning message.
     * 
     * @param tag The tag.
     * @param message The warning message.
     */
    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Logs the throwable.
     * 
     * @param throwable The throwable.
     */
    public static void printStackTrace(Throwable throwable) {
        // This prints to standard error instead of going through Log, so the output carries no
        // tag.
        throwable.printStackTrace();
    }
}
