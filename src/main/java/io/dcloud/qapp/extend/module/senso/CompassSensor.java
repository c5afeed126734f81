/*
 * Streams compass headings from the orientation sensor to one JavaScript callback as a direction
 * value, and keeps the callback alive. subscribe registers a single listener. unsubscribe
 * unregisters it and nulls every field, so after unsubscribe this instance does nothing and a
 * fresh one is needed.
 */
package io.dcloud.qapp.extend.module.senso;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.extend.module.BaseModule;

import java.util.HashMap;

public class CompassSensor extends SensorBase {
    private Sensor sensor = null;
    private SensorManager sensorManager;
    private SensorEventListener listener;
    private JSCallback callback;

    public CompassSensor(Context context, BaseModule module) {
        this.module = module;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (this.sensorManager != null) {
            // Without an orientation sensor, sensor stays null and subscribe only stores the
            // callback.
            this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }
    }

    public void subscribe(JSCallback callback) {
        // Storing the callback first lets a repeated subscribe swap the target without registering
        // a second listener.
        this.callback = callback;
        if (this.sensorManager != null && this.sensor != null && listener == null) {
            listener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    // Do nothing
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Events from any other sensor type are skipped.
                    if (event != null && event.sensor.getType() == Sensor.TYPE_ORIENTATION
                            && CompassSensor.this.callback != null) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        // values[0] is the azimuth in degrees, from 0 up to 360.
                        data.put("direction", event.values[0]);
                        dispatch(CompassSensor.this.callback, data, true);
                    }
                }
            };
            // 采样间隔，单位微秒
            int samplingPeriodUs = 100;
            // The period is a hint, and actual delivery may be slower or faster.
            this.sensorManager.registerListener(this.listener, this.sensor, samplingPeriodUs);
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
