/*
 * Sends a text to the service's "baidu/aip" path and posts the parsed SemanticsRequestResponse to
 * a CallbackHandler. Success sends the response with what=1. Any failure, such as no reply, a
 * parse error or a null text, sends an empty response with what=0. After setStop(true), sendResult
 * delivers nothing, but the request itself is not cancelled.
 */
package extend.launcher;

import android.os.Message;

import extend.net.CallbackHandler;
import extend.net.bean.SemanticsRequestResponse;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;

import java.lang.ref.SoftReference;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SemanticsQueryRunnable implements Runnable{
    /**
     * Soft reference: a cleared handler means the result is dropped.
     */
    private SoftReference<CallbackHandler> handlerRef;
    private boolean stop;
    private String text;

    public SemanticsQueryRunnable(CallbackHandler handler, String text) {
        Logger.e("SemanticsRequestRunnable",
                "SemanticsRequestRunnable.SemanticsRequestRunnable(NetHandler handler, String text)");
        Logger.e("SemanticsRequestRunnable", "text=" + text);
        handlerRef = new SoftReference<CallbackHandler>(handler);
        this.text = text;
    }

    public void setStop(boolean stop) {
        Logger.e("SemanticsRequestRunnable", "SemanticsRequestRunnable.setStop(boolean stop)");
        Logger.e("SemanticsRequestRunnable", "stop=" + stop);
        this.stop = stop;
    }

    @Override
    public void run() {
        Logger.e("SemanticsRequestRunnable", "SemanticsRequestRunnable.run()");
        Logger.e("SemanticsRequestRunnable", "mText=" + text);
        try {
            StringBuffer params=new StringBuffer();

            // A null text makes URLEncoder.encode throw; the catch below then leads to the empty
            // what=0 response.
            params.append("text=").append(URLEncoder.encode(text, "utf-8"));
            byte[] results = NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL()+"baidu/aip?"+params.toString());
            String result;
            if (results != null && results.length > 0) {
                result = new String(results);
                JSONObject obj= new JSONObject(result);
                if(obj!=null) {
                    SemanticsRequestResponse response=SemanticsRequestResponse.fromJson(obj);
                    if(response!=null) {
                        // The response's ready flag takes the value of stop at this moment.
                        response.setReady(stop);
                        Message msg=Message.obtain();
                        msg.obj=response;
                        msg.what=1;
                        sendResult(msg);
                        // Returning here keeps the failure message below from also being sent.
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
        sendResult(null);
    }

    private void sendResult(Message msg) {
        Logger.e("SemanticsRequestRunnable", "SemanticsRequestRunnable.sendMessage(Message msg)");
        Logger.e("SemanticsRequestRunnable", "msg=" + msg);
        // stop is checked only when delivering, so a stopped query still completes its network
        // request.
        if (!stop) {
            if(handlerRef!=null && handlerRef.get()!=null) {
                if(msg!=null) {
                    handlerRef.get().sendMessage(msg);
                } else {
                    msg=Message.obtain();
                    msg.obj=new SemanticsRequestResponse();
                    msg.what=0;
                    handlerRef.get().sendMessage(msg);
                }
            }
        }
    }
}
