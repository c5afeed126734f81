/*
 * Streams accelerometer readings to one JavaScript callback as x, y and z values, and keeps the
 * callback alive for repeated calls. The constructor looks up the default sensor. subscribe
 * registers a single listener. unsubscribe unregisters it and clears every field, so this instance
 * cannot subscribe again and a new one must be built.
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

public class AccelerometerSensor extends SensorBase {
    private Sensor sensor = null;
    private SensorManager sensorManager;
    private SensorEventListener listener;
    private JSCallback callback;

    public AccelerometerSensor(Context context, BaseModule module) {
        this.module = module;
        // On a device without an accelerometer, sensor stays null and subscribe only stores the
        // callback.
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (this.sensorManager != null) {
            this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    public void subscribe(JSCallback callback) {
        // The callback is stored before the check, so a second subscribe while registered just
        // redirects output. The listener reads this field on every event.
        this.callback = callback;
        if (this.sensorManager != null && this.sensor != null && listener == null) {
            listener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    // Do Nothing
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event != null && AccelerometerSensor.this.callback != null) {
                        // values[0]: X轴，values[1]：Y轴，values[2]：Z轴
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("x", event.values[0]);
                        data.put("y", event.values[1]);
                        data.put("z", event.values[2]);
                        // keepAlive true lets the same callback fire for every reading.
                        dispatch(AccelerometerSensor.this.callback, data, true);
                    }
                }
            };
            // 采样间隔，单位微秒
            int samplingPeriodUs = 200;
            // The period is only a hint, and SensorManager may deliver events at a different rate.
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
