package io.dcloud.qapp.extend.module.senso;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.extend.module.BaseModule;

import java.util.HashMap;

/**
 * Streams proximity readings to one JavaScript callback as a distance value, and keeps the
 * callback alive. subscribe registers a single listener at game rate. unsubscribe unregisters it
 * and nulls every field, so later subscribes on this instance do nothing and a new one is needed.
 */
public class ProximitySensor extends SensorBase {
    private Sensor sensor = null;
    private SensorManager sensorManager;
    private SensorEventListener listener;
    private JSCallback callback;

    public ProximitySensor(Context context, BaseModule module) {
        this.module = module;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (this.sensorManager != null) {
            // On a device without a proximity sensor, sensor stays null and subscribe only stores
            // the callback.
            this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    public void subscribe(JSCallback callback) {
        // Set first, so a repeated subscribe redirects readings to the new callback without a
        // second registration.
        this.callback = callback;
        if (this.sensorManager != null && this.sensor != null && listener == null) {
            listener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    // Do nothing
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event != null && ProximitySensor.this.callback != null) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        // values[0] is the distance reading in centimetres.
                        data.put("distance", event.values[0]);
                        dispatch(ProximitySensor.this.callback, data, true);
                    }
                }
            };
            int sensorDelayGame = SensorManager.SENSOR_DELAY_GAME;
            // SENSOR_DELAY_GAME selects a platform-defined rate rather than an explicit period.
            this.sensorManager.registerListener(this.listener, this.sensor, sensorDelayGame);
        }

    }

    public void unsubscribe() {
        if (listener != null && sensorManager != null) {
            sensorManager.unregisterListener(listener);
        }
        listener = null;
        sensorManager = null;
        sensor = null;
        callback = null;
    }

}
