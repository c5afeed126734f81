/*
 * Exposes channel messaging to page scripts through the shared ChannelManager. subscribe and
 * unsubscribe add or drop the calling page instance on a named channel, and postMessage sends a
 * string to every subscriber, tagged with the sender's app id. Destroying the activity removes the
 * instance from every channel.
 */
package io.dcloud.qapp.extend.module.channel;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.extend.module.BaseModule;

import java.util.HashMap;

/**
 * Module for message channel
 */

public class ChannelModule extends BaseModule {

    /**
     * NAME and MESSAGE are keys read from script params; MESSAGE and SOURCE also name the fields
     * of the dispatched data.
     */
    public static final String NAME = "name";
    public static final String MESSAGE = "message";
    public static final String SOURCE = "source";

    /**
     * subscribe
     */
    @JSMethod(uiThread = true)
    public void subscribe(HashMap<String, Object> param, JSCallback success) {
        if(success != null) {
            // Requests with no success callback, or without a String name, are dropped without any
            // reply.
            if (param == null || !param.containsKey(NAME) || !(param.get(NAME) instanceof String)) {
                return;
            }
            ChannelManager.getInstance().addSubscriber((String) param.get(NAME), mWXSDKInstance.getInstanceId(), success);
        }

    }

    /**
     * unsubscribe
     */
    @JSMethod(uiThread = true)
    public void unsubscribe(HashMap<String, Object> param, JSCallback success){
        if(param == null || !param.containsKey(NAME) || !(param.get(NAME) instanceof String)){
            return;
        }
        ChannelManager.getInstance().removeSubscriber((String)param.get(NAME), mWXSDKInstance.getInstanceId());
    }


    /**
     * post message
     */
    @JSMethod(uiThread = true)
    public void postMessage(HashMap<String, Object> param, JSCallback confirm){
        if(param == null || !param.containsKey(NAME) || !(param.get(NAME) instanceof String)
            || !param.containsKey(MESSAGE) || !(param.get(MESSAGE) instanceof String)){
            return;
        }
        String instanceId = mWXSDKInstance.getInstanceId();
        // The sender's app id becomes the source field that subscribers receive.
        String appId = PageManager.getInstance().getPageByInstanceId(instanceId).getAppId();
        ChannelManager.getInstance().dispatchMessage((String) param.get(NAME), (String) param.get(MESSAGE), appId);
    }

    @Override
    public void onActivityDestroy() {
        ChannelManager.getInstance().removeInstance(mWXSDKInstance.getInstanceId());
    }
}
