/*
 * Posts a system notification from a JSON string holding a title, a text and an optional click
 * target. Tapping the notification opens the dispatch activity, with the page's app id and the
 * target uri as extras. An empty title, an empty text, or an empty uri inside a present
 * clickAction ends the call with nothing shown. Malformed JSON is caught and printed. From Jelly
 * Bean on the notification is built with Notification.Builder, and on older systems through a
 * reflective call.
 */
package io.dcloud.qapp.extend.module;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.QuickAppDispatchActivity;
import io.dcloud.qapp.cache.PageManager;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationModule extends BaseModule {

  public static final String TAG = NotificationModule.class.getSimpleName();

  @JSMethod(uiThread = true)
  public void show(String params, final JSCallback callback) {
    if (params != null && !params.isEmpty()) {
      try {
        JSONObject object = new JSONObject(params);
        // getString throws JSONException when the key is missing, which jumps to the outer catch,
        // so nothing is posted.
        final String contentTitle = object.getString("contentTitle");
        if (TextUtils.isEmpty(contentTitle)) {
          return;
        }
        final String contentText = object.getString("contentText");
        if (TextUtils.isEmpty(contentText)) {
          return;
        }
        String uri = null;
        // optJSONObject returns null when "clickAction" is absent, so clickAction is optional.
        JSONObject clickAction = object.optJSONObject("clickAction");
        if (clickAction != null) {
          uri = clickAction.getString("uri");
          if (TextUtils.isEmpty(uri)) {
            return;
          }
        }
        NotificationManager manager = (NotificationManager) mWXSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.setClassName(mWXSDKInstance.getContext().getPackageName(), QuickAppDispatchActivity.class.getName());
        // The page url registered for this instance goes in the "appid" extra, and the extra is
        // left out when none is registered.
        String appid = PageManager.getInstance().getPageUrl(mWXSDKInstance.getInstanceId());
        if (!TextUtils.isEmpty(appid)) {
          intent.putExtra("appid", appid);
        }
        // When clickAction was absent, uri is still null here and is stored as a null extra.
        intent.putExtra("uri", uri);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call and
        // replaces its extras with this intent's, so a tap carries the latest appid and uri.
        PendingIntent pendingIntent = PendingIntent.getActivity(mWXSDKInstance.getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          Notification.Builder builder = new Notification.Builder(mWXSDKInstance.getContext());
          if (!TextUtils.isEmpty(contentTitle)) {
            builder.setContentTitle(contentTitle);
          }
          if (!TextUtils.isEmpty(contentText)) {
            builder.setContentText(contentText);
          }
          builder.setSmallIcon(mWXSDKInstance.getContext().getApplicationInfo().icon);
          builder.setDefaults(Notification.DEFAULT_SOUND);
          builder.setAutoCancel(true);
          builder.setContentIntent(pendingIntent);
          notification = builder.build();
        } else {
          notification = new Notification();
          notification.icon = mWXSDKInstance.getContext().getApplicationInfo().icon;
          notification.defaults = Notification.DEFAULT_SOUND;
          notification.flags = Notification.FLAG_AUTO_CANCEL;
          // setLatestEventInfo is looked up by reflection. If the lookup or the invoke fails, the
          // exception is printed and the notification is still posted, without its title and text.
          Class cls = notification.getClass();
          try {
            Method method = cls.getDeclaredMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            method.invoke(notification, mWXSDKInstance.getContext(), contentTitle, contentText, pendingIntent);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        try {
          // The fixed id 0 makes each call replace the notification posted by the previous call
          // instead of adding another.
          manager.notify(0, notification);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

}
