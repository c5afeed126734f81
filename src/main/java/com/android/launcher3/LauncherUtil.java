/*
 * Links the history of opened apps to the launcher. One method fetches an app's details from the
 * service into an AppInfo, and the other turns an AppInfo into a ShortcutInfo whose intent opens
 * that app. Both use AppInfo's fields the same way: name holds the app id, path the display name
 * and summary the description.
 */
package com.android.launcher3;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import extend.bean.AppInfo;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherUtil {

    /**
     * The app's details from the service (v2/apps/detail), as the history keeps them; null when
     * the service doesn't answer or doesn't know the app.
     */
    public static AppInfo getAppDetailHistoryInfo(String appId) {
        try {
            // The service takes a JSON array of ids even for a single app: appId abc is sent as
            // ["abc"], which Uri.encode then escapes for the query string.
            String ids = new JSONArray().put(appId).toString();
            byte[] result = NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "v2/apps/detail?p=a&appids=" + Uri.encode(ids));
            // A null result from NetTool.httpGet is treated as no answer from the service.
            if (result == null) {
                return null;
            }
            JSONArray list = new JSONObject(new String(result, "UTF-8")).optJSONArray("list");
            // Only the entry whose appid equals the requested id is used. A missing list, or a
            // list with no matching entry, falls through to the null return below.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject app = list.getJSONObject(i);
                if (appId.equals(app.optString("appid"))) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.setName(appId);
                    appInfo.setPath(app.optString("name"));
                    appInfo.setSummary(app.optString("summary"));
                    return appInfo;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The shortcut that opens a history app (its id, display name and summary); null without an id. */
    public static ShortcutInfo createShortCutInfoFromHistoryBean(AppInfo appInfo) {
        // appInfo itself must not be null; only an empty or null id is turned into a null result.
        if (TextUtils.isEmpty(appInfo.getName())) {
            return null;
        }
        ShortcutInfo info = new ShortcutInfo();
        // The id is just the current time in milliseconds, not a launcher.db row id.
        // addItemToDatabase overwrites it if the shortcut is stored.
        info.id = System.currentTimeMillis();
        info.title = appInfo.getPath();
        info.streamAppId = appInfo.getName();
        info.description = appInfo.getSummary();
        info.intent = new Intent();
        info.intent.setData(Uri.parse("streamApp://a?appId=" + info.streamAppId));
        return info;
    }
}
