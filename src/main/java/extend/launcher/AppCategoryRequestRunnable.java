/*
 * Looks up the category of one app on a background thread and hands the result to a handler. run
 * uses the bean's name as the app id and queries "apps/category". If the reply has a non-empty
 * "name", that name becomes the bean's label and the reply's "id" becomes its alias. The bean is
 * then posted with what=2, changed or not. If the bean or its name is empty, nothing is sent.
 */
package extend.launcher;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import extend.bean.AppInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

public class AppCategoryRequestRunnable implements Runnable {
    private static String tag = "RequestStreamAppDetailRunnable";
    private AppInfo historyBean;
    /**
     * A soft reference, so the handler can be cleared while the request is in flight; the send at
     * the end is then skipped.
     */
    private SoftReference<Handler> handlerRef;

    public AppCategoryRequestRunnable(AppInfo bean, Handler handler) {
        historyBean=bean;
        handlerRef=new SoftReference<Handler>(handler);
    }

    @Override
    public void run() {
        Log.e(tag, "RequestLauncherDataRunnable.run()");
        try {
            // This return leaves run before the send below, so a missing bean or id produces no
            // message at all.
            if (historyBean == null || TextUtils.isEmpty(historyBean.getName())) {
                return;
            }
            StringBuffer params=new StringBuffer();
            params.append("appid=").append(historyBean.getName());
            byte[] bResult= NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/category?" + params.toString());
            if(bResult!=null && bResult.length>0) {
                String result=new String(bResult);
                JSONObject category=new JSONObject(result);
                // A reply without "name", or with an empty one, leaves the bean's label and alias
                // as they were.
                if(category!=null && category.has("name")) {
                    String title=category.optString("name");
                    if(!TextUtils.isEmpty(title)) {
                        historyBean.setLabel(title);
                        historyBean.setAlias(category.optString("id"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Network and JSON failures are caught above and fall through to here, so the unchanged
        // bean is still posted in those cases.
        if(handlerRef!=null && handlerRef.get()!=null) {
            Message msg=Message.obtain();
            msg.obj=historyBean;
            msg.what=2;
            handlerRef.get().sendMessage(msg);
        }
    }

}
