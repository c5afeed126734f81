/*
 * Refreshes the preset data of several managers, one after another, on the calling thread. The
 * steps are: load all rules, reload favorites and deleted items, refresh picture recognition,
 * process the QR scan picture directory, sync the collected rules and load the voice help data.
 * Only the directory step has its exceptions suppressed, so an exception from any other step stops
 * the steps after it.
 */
package extend.launcher;

import android.content.Context;
import android.util.Log;

import extend.assist.FavoriteManager;
import extend.assist.PictureRecognitionManager;
import extend.assist.VoiceHelpManager;
import extend.launch.RulesSyncHelper;
import extend.ui.QRCodeScanActivity;

import io.dcloud.appstream.FileHelper;
import io.dcloud.appstream.rules.RulesManager;

import java.io.File;

public class PresetUpdateRunnable implements Runnable{
    private static String tag = "InitUpdatePresetDataRunnable";
    private Context context;

    public PresetUpdateRunnable(Context context) {
        this.context=context.getApplicationContext();
    }

    @Override
    public void run() {
        Log.e(tag, "InitUpdatePresetDataRunnable.run()");
        RulesManager.getInstance(context).initAll();
        FavoriteManager.getInstance(context).loadFavorite();
        FavoriteManager.getInstance(context).loadDeletedItems();
        PictureRecognitionManager.getInstance(context).refresh();
        try {
            // Any failure while processing the picture directory is ignored, so the rule sync and
            // voice data loading still run.
            FileHelper.processDirectory(new File(QRCodeScanActivity.PICTURE_SAVE_PATH));
        } catch (Exception ex) {}
        RulesSyncHelper.collectAndSyncRules(context);
        VoiceHelpManager.getInstance().loadData();
    }
}
