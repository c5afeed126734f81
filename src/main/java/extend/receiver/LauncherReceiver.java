/*
 * Handles an app-update broadcast that carries an AppId, in one of two exclusive ways. When
 * AppName is present, a task on the launcher model's worker handler looks up the stored title for
 * that app id. Only if the title differs does it write the new name to the database and
 * rebroadcast the original extras, with needChangeDB set, to this app's own package. Otherwise,
 * when AppIcon is present, the cached icon for the current screen width is dropped from the image
 * loader's memory and disk caches, and the extras are rebroadcast at once.
 */
package extend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.android.launcher3.LauncherModel;
import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.streamapps.R;

import java.io.File;

/**
 * 获取启动器的广播,作出相应的处理
 */
public class LauncherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null && "BROAD_CAST_UPDATE_APP_ACTION".equals(intent.getAction())) {
            if (intent.hasExtra("AppId")) {
                final String appId = intent.getStringExtra("AppId");
                if (!TextUtils.isEmpty(appId)) {
                    // AppName takes precedence, so an intent carrying both AppName and AppIcon
                    // only updates the name.
                    if (intent.hasExtra("AppName")) {
                        final String appName = intent.getStringExtra("AppName");
                        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appName)) {
                            //在数据库中更改这个appName
                            LauncherModel.getWorkerHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The pair's first value is cast to Long and used as the
                                        // item id for the update; a null result skips both the
                                        // write and the broadcast.
                                        Pair info = LauncherModel.queryStreamAppTitleByAppId(context, appId);
                                        // Comparing against the stored title avoids a database
                                        // write and a redundant broadcast when the name is already
                                        // current.
                                        if (info != null && !appName.equals(info.second)) {
                                            LauncherModel.updateItemNameInDatabase(context, (Long) info.first, appName);
                                            //通知launcher去更改显示的名称
                                            Intent sendIntent = new Intent();
                                            // Copying every original extra forwards AppId and
                                            // AppName unchanged, and setPackage limits delivery to
                                            // this app's own receivers.
                                            sendIntent.putExtras(intent.getExtras());
                                            sendIntent.setPackage(context.getPackageName());
                                            sendIntent.putExtra("needChangeDB", true);
                                            sendIntent.setAction(context.getString(R.string.broad_cast_launcher_update_app_action));
                                            context.sendBroadcast(sendIntent);

                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    } else if (intent.hasExtra("AppIcon")) {
                        //updateIcon
                        //根据appId删除图片捅存
                        try {
                            // The cache key depends on the screen width in pixels, so only the
                            // icon entry built for this device's width is removed.
                            String iconUrl = DataInterface.getIconImageUrl(appId, "" + context.getResources().getDisplayMetrics().widthPixels);
                            if (!TextUtils.isEmpty(iconUrl)) {
                                File file = ImageLoader.getInstance().getDiscCache().get(iconUrl);
                                ImageLoader.getInstance().getMemoryCache().remove(iconUrl);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //通知launcher去更改显示的图标
                        Intent sendIntent = new Intent();
                        // This broadcast is sent even if clearing the caches threw, and unlike the
                        // name path it carries no needChangeDB extra.
                        sendIntent.putExtras(intent.getExtras());
                        sendIntent.setPackage(context.getPackageName());
                        sendIntent.setAction(context.getString(R.string.broad_cast_launcher_update_app_action));
                        context.sendBroadcast(sendIntent);

                    }
                }
            }
        }
    }
}
