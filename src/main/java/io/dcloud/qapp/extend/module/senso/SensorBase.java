/*
 * Holds the module reference shared by the sensor wrappers. dispatch forwards data to
 * module.successCallback and does nothing once detach has cleared the module or when the callback
 * is null.
 */
package io.dcloud.qapp.extend.module.senso;

import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.extend.module.BaseModule;

public abstract class SensorBase {
    public BaseModule module = null;

    public void dispatch(JSCallback callback, Object data, boolean keepAlive) {
        if (module != null && callback != null) {
            module.successCallback(callback, data, keepAlive);
        }
    }

    public void detach() {
        this.module = null;
    }
}
