/*
 * Sends one search log entry to the service's "log/search" path as a URL-encoded form body. The
 * entry holds device and app details together with the search engine and text given to the
 * constructor. The response is ignored. Any exception, including one from a missing application
 * context, is swallowed, and nothing is sent in that case.
 */
package extend.launcher;

import android.os.Build;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.TelephonyUtil;

import java.net.URLEncoder;
import java.util.HashMap;

public class SearchLogRunnable implements Runnable {
    private String content;
    private String engine;

    public SearchLogRunnable(String content, String engine) {
        this.content=content;
        this.engine=engine;
    }

    @Override
    public void run() {
        Logger.e("SearchStatisticsRunnable", "SearchStatisticsRunnable.run()");
        try {
            // All device values are read through DeviceInfo.sApplicationContext, which must be set
            // before run.
            String appId = DeviceInfo.sApplicationContext.getPackageName();
            String imei = TelephonyUtil.getIMEI(DeviceInfo.sApplicationContext);
            String os = "" + Build.VERSION.SDK_INT;
            String md = Build.MODEL;
            String net = "" + NetworkTypeUtil.getNetworkType(DeviceInfo.sApplicationContext);
            String av = "";
            try {
                // A failed version lookup leaves app_version empty, and the log is still sent.
                av = DeviceInfo.sApplicationContext.getPackageManager().getPackageInfo(DeviceInfo.sApplicationContext.getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            String pv = BaseInfo.sBaseVersion;
            String engine = this.engine;
            String content = this.content;
            String logType = "1";
            String mc = BaseInfo.sChannel;
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            StringBuffer sb = new StringBuffer();
            // The other values are appended raw, except the model name, which is form-encoded
            // because it may hold '&' or a space.
            sb.append("appid=").append(appId).append("&");
            sb.append("imei=").append(imei).append("&");
            sb.append("p=").append("a").append("&");
            sb.append("os_version=").append(os).append("&");
            sb.append("md=").append(URLEncoder.encode(md, "utf-8")).append("&");
            sb.append("net=").append(net).append("&");
            sb.append("app_version=").append(av).append("&");
            sb.append("plus_version=").append(pv).append("&");
            // The engine is appended without encoding.
            sb.append("engine=").append(engine).append("&");
            // the search text is user input, so it is form-encoded
            sb.append("content=").append(content == null ? null : URLEncoder.encode(content, "utf-8")).append("&");
            sb.append("log_type=").append(logType).append("&");
            sb.append("mc=").append(mc);
            NetTool.httpPost(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "log/search", sb.toString(), headers);
        } catch (Exception e) {
        }
    }
}
