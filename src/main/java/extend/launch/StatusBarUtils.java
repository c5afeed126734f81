/*
 * Gives the launcher screens their own names for two status bar calls and passes each one straight
 * to the inherited quick-app implementation.
 */
package extend.launch;

import android.app.Activity;

/**
 * 状态栏工具类：启动器界面的叫法，做法同快应用的 {@link io.dcloud.qapp.log.StatusBarUtils}
 */
public class StatusBarUtils extends io.dcloud.qapp.log.StatusBarUtils {

    /**
     * 沉浸式状态栏：透明状态栏，页面内容从屏幕顶端开始（5.0及以上）。
     */
    public static void setImmersive(Activity activity, boolean immersive) {
        setImmersiveStatusBar(activity, immersive);
    }

    /**
     * 半透明状态栏（4.4）。
     */
    public static void setTranslucent(Activity activity) {
        setTranslucentStatusBar(activity);
    }
}
