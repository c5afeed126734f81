/*
 * Runs a QueryClient search for the given text and mode, then posts a StreamSearchResponse that
 * carries the query text, with what=1. Nothing is sent for empty text, a null result, a cleared
 * handler or a response that fails to parse.
 */
package extend.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import extend.net.bean.StreamSearchResponse;

import io.dcloud.search.QueryClient;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

public class StreamSearchRunnable implements Runnable{
    private SoftReference<Handler> handlerRef=null;
    private String text=null;
    private int mode=0;
    /**
     * The context is stored as given, not converted to the application context.
     */
    private Context context;

    public StreamSearchRunnable(Context context, String text, int mode, Handler handler) {
        this.context=context;
        this.text=text;
        this.mode=mode;
        handlerRef=new SoftReference<Handler>(handler);
    }

    @Override
    public void run() {
        if(!TextUtils.isEmpty(text)) {
            JSONObject result = QueryClient.query(context, text, mode);
            // The handler is checked only after the query, so the search still runs when the
            // handler has already been cleared.
            if(result!=null && handlerRef!=null && handlerRef.get()!=null) {
                StreamSearchResponse response = StreamSearchResponse.fromJson(result);
                if(response!=null) {
                    response.setQuery(text);
                    Message msg=Message.obtain();
                    msg.what=1;
                    msg.obj=response;
                    handlerRef.get().sendMessage(msg);
                }
            }
        }
    }
}
