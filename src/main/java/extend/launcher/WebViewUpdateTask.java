/*
 * As a Runnable, asks a remote service whether a web view engine update applies to this device.
 * run gathers the given engine version, a version attribute from a bundled XML asset, the maker,
 * model, SDK level, ROM version and a limited set of build properties into a form-encoded body. It
 * posts that body, parses the reply into a WebViewEngineUpdateResponse and hands it to the handler
 * as message what 1. Exceptions at each stage are caught, so a missing asset or a network error
 * results in no message at all.
 */
package extend.launcher;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import io.dcloud.common.util.IOUtil;

import extend.net.bean.WebViewEngineUpdateResponse;

import io.dcloud.common.adapter.util.MobilePhoneModel;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BuildProperties;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;

public class WebViewUpdateTask implements Runnable {
    private String webViewVersion;
    /**
     * Held softly, so the task alone does not keep the handler from being reclaimed under memory
     * pressure; it is dereferenced only once a parsed reply is ready.
     */
    private SoftReference<Handler> handler;
    private Context context;

    public WebViewUpdateTask(Context context, String webViewVersion, Handler handler) {
        this.context = context;
        this.webViewVersion = webViewVersion;
        this.handler = new SoftReference<>(handler);
    }


    @Override
    public void run() {
        InputStream is = null;
        String wv = webViewVersion;
        // Stays empty when the asset cannot be opened or parsed, and is then sent as vb= with no
        // value.
        String vb = "";
        String vd = Uri.encode(Build.MANUFACTURER);
        String md = Uri.encode(Build.MODEL);
        String os = Build.VERSION.SDK_INT + "";
        String romv = MobilePhoneModel.getDeviceRomVersionName();
        try {
            is = context.getAssets().open("data" + File.separator + "dcloud_control.xml");
            XmlUtil.DHNode node = XmlUtil.XML_Parser(is);
            IOUtil.close(is);
            if (node != null) {
                vb = XmlUtil.getAttributeValue(node, "version");
            }
        } catch (Exception e) {

        } finally {
            io.dcloud.common.util.IOUtil.close(is);
        }

        StringBuffer stringBuffer = new StringBuffer();
        // The maker and model are URL-encoded; the other values are appended without encoding, so
        // a version with '&' or '=' would break the query string.
        stringBuffer.append("p=" + "a");
        stringBuffer.append("&wv=" + wv);
        stringBuffer.append("&vb=" + vb);
        stringBuffer.append("&vd=" + vd);
        stringBuffer.append("&md=" + md);
        stringBuffer.append("&os=" + os);
        stringBuffer.append("&romv=" + romv);
        try {
            // Encoded as UTF-8 and added only when non-empty; any exception here just leaves the
            // parameter out.
            String buildProperties = BuildProperties.getInstance().getBuildPropertiesLimit(context);
            if (!TextUtils.isEmpty(buildProperties)) {
                String value = URLEncoder.encode(buildProperties, "utf-8");
                stringBuffer.append("&buildProperties=" + value);
            }
        } catch (Exception e) {

        }
        try {

            String url = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "check/update/webview";
            // The body, shaped like p=a&wv=…&vb=…&vd=…&md=…&os=<SDK level>&romv=…, is posted to
            // the check/update/webview path under the base service URL.
            byte[] data = NetTool.httpPost(url, stringBuffer.toString(), null);
            if (data != null && data.length > 0) {
                String str = new String(data);
                // A null, zero-length or empty reply ends the task without a message; only a reply
                // that parses to a response object is sent on.
                if (TextUtils.isEmpty(str)) {
                    return;
                }
                WebViewEngineUpdateResponse webViewEngineUpdateResponse = WebViewEngineUpdateResponse.fromJsonString(str);
                if (webViewEngineUpdateResponse != null) {
                    Message message = Message.obtain();
                    message.obj = webViewEngineUpdateResponse;
                    // what is set to 1 and obj carries the parsed response; Message.obtain reuses
                    // a pooled message when one is available.
                    message.what = 1;
                    handler.get().sendMessage(message);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
