/*
 * Runnable that checks whether the stream app behind a launcher shortcut still exists, and if it
 * does not, posts a message with what = 6 and the ShortcutInfo to the given Handler.
 */
package extend.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.launcher3.LauncherModel;
import com.android.launcher3.ShortcutInfo;

import java.lang.ref.SoftReference;

public class CheckStreamAppExistRunnable implements Runnable {
    private static String TAG = "CheckStreamAppExistRunnable";
    private Context context;
    /**
     * The model and handler are held through SoftReferences, so they can be collected before run;
     * run then does nothing.
     */
    private SoftReference<Handler> handlerRef = null;
    private SoftReference<LauncherModel> modelRef = null;
    private ShortcutInfo shortcutInfo = null;

    public CheckStreamAppExistRunnable(Context context, LauncherModel model, ShortcutInfo shortcutInfo, Handler handler) {
        this.context = context;
        this.modelRef = new SoftReference<>(model);
        this.shortcutInfo = shortcutInfo;
        this.handlerRef = new SoftReference<>(handler);
    }

    @Override
    public void run() {
        Log.e(TAG, "CheckStreamAppExistRunnable.run()");
        // The model only has to still be reachable; the check itself is the static
        // queryStreamAppByIntent on the shortcut's intent, and the message is sent only when it
        // returns false.
        if (this.modelRef != null && this.modelRef.get() != null && this.shortcutInfo != null && !LauncherModel.queryStreamAppByIntent(this.context, this.shortcutInfo.getIntent()) && this.handlerRef != null && this.handlerRef.get() != null) {
            Message obtain = Message.obtain();
            obtain.what = 6;
            obtain.obj = this.shortcutInfo;
            this.handlerRef.get().sendMessage(obtain);
        }
    }
}
