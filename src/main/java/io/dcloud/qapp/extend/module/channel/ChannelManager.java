/*
 * Keeps one process-wide registry of message channels, keyed by channel name and then by page
 * instance id, each entry holding a softly referenced callback. Callers get the shared object
 * through getInstance and register with addSubscriber. dispatchMessage later sends one payload to
 * every live callback on a named channel. removeSubscriber drops an instance from one channel,
 * while removeInstance drops it from all of them. The nested maps are created only on the first
 * subscription, so every read path first checks that the registry exists.
 */
package io.dcloud.qapp.extend.module.channel;

import android.text.TextUtils;

import com.taobao.weex.bridge.JSCallback;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Channel Manager
 */

public class ChannelManager {
    /**
     * volatile lets getInstance read the field outside the lock without seeing a partly built
     * object.
     */
    private volatile static ChannelManager sInstance = null;

    private ChannelManager(){}

    /**
     * get instance of ChannelManager for singleton
     */
    public static ChannelManager getInstance(){
        // The unlocked check skips locking once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each building one.
        if(sInstance == null){
            synchronized (ChannelManager.class) {
                if (sInstance == null) {
                    sInstance = new ChannelManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The outer key is the channel name and the inner key is the instance id; SoftReference means
     * the registry alone does not keep a callback alive.
     */
    private HashMap<String, HashMap<String, SoftReference<JSCallback>>> channels = null;

    /**
     * add subscriber
     */
    public void addSubscriber(String channelName, String instanceId, JSCallback callback){
        // Empty names or ids and null callbacks are ignored without any reply.
        if(TextUtils.isEmpty(instanceId) || TextUtils.isEmpty(channelName) || callback == null){
            return;
        }
        if(channels == null
                ){
            channels = new HashMap<String, HashMap<String, SoftReference<JSCallback>>>();
        }
        HashMap<String, SoftReference<JSCallback>> channel = channels.get(channelName);
        if(channel == null){
            channel = new HashMap<String, SoftReference<JSCallback>>();
            channels.put(channelName, channel);
        }
        SoftReference<JSCallback> softReferenceCallback = new SoftReference<JSCallback>(callback);
        // put replaces any earlier callback for the same instance, so an instance holds at most
        // one subscription per channel.
        channel.put(instanceId, softReferenceCallback);
    }

    /**
     * remove subscriber
     */
    public void removeSubscriber(String channelName, String instanceId){
        if(TextUtils.isEmpty(instanceId) || TextUtils.isEmpty(channelName) || channels == null){
            return;
        }

        HashMap<String, SoftReference<JSCallback>> channel = channels.get(channelName);
        if(channel != null && channel.containsKey(instanceId)){
            channel.remove(instanceId);
        }
    }

    /**
     * remove instance
     */
    public void removeInstance(String instanceId){
        if(TextUtils.isEmpty(instanceId) || channels == null){
            return;
        }
        Iterator iterator = channels.keySet().iterator();
        while (iterator.hasNext()){
            HashMap<String, SoftReference<JSCallback>> channel = channels.get(iterator.next());
            if( channel != null && !channel.isEmpty()){
                Iterator iterator1 = channel.keySet().iterator();
                while (iterator1.hasNext()){
                    String id = (String) iterator1.next();
                    // Removing and then breaking at once means the inner iterator is never
                    // advanced after the map it walks has changed.
                    if(instanceId.equals(id)){
                        channel.remove(instanceId);
                        break;
                    }
                }
            }
        }
    }

    /**
     * dispatch message to subscriber
     */
    public void dispatchMessage(String channelName, String message, String appId){
        if(TextUtils.isEmpty(channelName) || TextUtils.isEmpty(message) || channels == null){
            return;
        }
        HashMap<String, SoftReference<JSCallback>> channel = channels.get(channelName);
        if(channel != null){
            // One payload is built and shared by every callback; for message "hi" from app "a1" it
            // is {result: success, data: {message: hi, source: a1}}.
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("result", "success");
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put(ChannelModule.MESSAGE, message);
            data.put(ChannelModule.SOURCE, appId);
            map.put("data", data);

            Iterator it = channel.keySet().iterator();
            while (it.hasNext()){
                // get() returns null once the soft reference is cleared, so such entries are
                // skipped.
                JSCallback jsCallback = channel.get(it.next()).get();
                if(jsCallback != null){
                    jsCallback.invokeAndKeepAlive(map);
                }
            }
        }
    }

    /**
     * clear
     */
    public void clear(){
        if(channels != null && !channels.isEmpty()){
            channels.clear();
        }
    }
}
