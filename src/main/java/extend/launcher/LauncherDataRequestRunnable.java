/*
 * Requests the launcher layout from the service and posts the parsed result to a handler with
 * what=1. The query carries two values: the database version stored in the "init" preferences, and
 * the "version" attribute of the bundled data/dcloud_control.xml. Any exception is printed and
 * dropped, and an empty reply or unparsable layout sends nothing.
 */
package extend.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.util.IOUtil;

import extend.net.bean.StreamAppLayout;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class LauncherDataRequestRunnable implements Runnable {
    private static String tag = "RequestLauncherDataRunnable";
    private Context context=null;
    /**
     * A weak reference, so a handler no longer in use elsewhere does not receive the layout.
     */
    private WeakReference<Handler> handlerRef=null;
    private Bitmap icon;

    public LauncherDataRequestRunnable(Context context, Bitmap icon, Handler handler) {
        this.context=context.getApplicationContext();
        handlerRef=new WeakReference<Handler>(handler);
        this.icon=icon;
    }

    @Override
    public void run() {
        Log.e(tag, "RequestLauncherDataRunnable.run()");
        InputStream in=null;
        SharedPreferences sp=context.getSharedPreferences("init", Context.MODE_PRIVATE);
        String result="";
        try {
            String version = "135";// 初始化流应用数据库默认版本

            // Once the key exists, its stored value is used even if it is empty. The built-in
            // default applies only when the key was never written.
            if(sp.contains("launcherDbVersion")) {
                version=sp.getString("launcherDbVersion", "");
            }
            in = context.getAssets().open("data" + File.separator + "dcloud_control.xml");
            XmlUtil.DHNode config=XmlUtil.XML_Parser(in);

            IOUtil.close(in);
            // If the XML parses to nothing, an empty vb value is sent.
            String ver= config != null? XmlUtil.getAttributeValue(config, "version"):"";
            StringBuffer params=new StringBuffer();
            params.append("?").
                    append("p=a").
                    append("&").
                    append("vb=").
                    append(ver).
                    append("&").
                    append("v=").
                    append(version).
                    append("&").
                    append("qapp=1");
            if(!TextUtils.isEmpty(params)) {
                byte[] bResult= NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/launcher" + params.toString());
                if(bResult!=null && bResult.length>0) {
                    result=new String(bResult);
                }
            }

            if(!TextUtils.isEmpty(result)) {
                // The shared icon is passed to the parser along with the raw reply text.
                StreamAppLayout streamAppLayout=StreamAppLayout.parse(result, icon, 1);
                if(streamAppLayout!=null) {
                    streamAppLayout.setInit(false);
                    // If the handler has been cleared, the parsed layout is dropped.
                    if(handlerRef.get()!=null) {
                        Message msg=Message.obtain();
                        msg.obj=streamAppLayout;
                        msg.what=1;
                        handlerRef.get().sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(in);
        }
    }

}
