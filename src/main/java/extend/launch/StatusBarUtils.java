package extend.launch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

/**
 * 状态栏工具类
 */
public class StatusBarUtils {

    /**
     * 沉浸式状态栏：透明状态栏，页面内容从屏幕顶端开始（5.0及以上）。
     */
    public static void setImmersive(Activity activity, boolean immersive) {
        View decor = activity.getWindow().getDecorView();
        int layout = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (immersive) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        decor.setSystemUiVisibility(immersive ? decor.getSystemUiVisibility() | layout : decor.getSystemUiVisibility() & ~layout);
    }

    /**
     * 半透明状态栏（4.4）。
     */
    public static void setTranslucent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * 系统状态栏高度（px），取不到时为0。
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
