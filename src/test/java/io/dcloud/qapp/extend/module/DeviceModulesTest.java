/*
 * Calls the device-facing modules of a rendered page through the bridge and checks their replies
 * against state set on Robolectric's shadows: telephony, wifi, settings, a battery broadcast,
 * audio, vibrator, sensors and the calendar provider. Calls that need a permission reply only
 * after answerPermissionRequest answers the pending request. grant allows permissions ahead of
 * time, so later calls reply at once. Failures come back as data.errorCode, and replies.list
 * counts every reply, so a test can prove a call answered exactly once.
 */
package io.dcloud.qapp.extend.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

/** system.device, battery, brightness, volume, vibrator, sensor and calendar on a rendered page, over the device Robolectric plays. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest extends RenderedPage {

    @Test
    public void deviceGivesItsInfoAndAfterThePhoneStatePermissionTheIdsAskedFor() {
        call("system.device", "getInfo", "{}");
        JSONObject info = lastReply().getJSONObject("data");
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(100, info.getIntValue("platformVersionCode"));
        assertEquals("android", info.getString("osType"));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, info.getIntValue("screenWidth"));

        // Sets the values getId should return: the device id, the wifi MAC address and ANDROID_ID,
        // one for each requested type.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        call("system.device", "getId", "{type:['device','mac','user']}");
        // getId has not replied yet: the count stays at the one getInfo reply until the
        // phone-state permission is answered.
        assertEquals(1, replies.list.size());
        answerPermissionRequest(true, PackageManager.PERMISSION_GRANTED);
        JSONObject ids = lastReply().getJSONObject("data");
        assertEquals("358240051111110", ids.getString("device"));
        assertEquals("02:11:22:33:44:55", ids.getString("mac"));
        assertEquals("a1b2c3", ids.getString("user"));

        // No type list is answered with errorCode 202.
        call("system.device", "getId", "{}");
        assertEquals(202, lastReply().getJSONObject("data").getIntValue("errorCode"));
    }

    @Test
    public void batteryReportsTheLevelAndChargingOnce() {
        // A sticky battery broadcast with level 57 and a charging status is what getInfo reads.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        call("system.battery", "getInfo", "{}");
        JSONObject reply = lastReply();
        assertEquals("success", reply.getString("result"));
        assertEquals(57, reply.getJSONObject("data").getIntValue("level"));
        assertTrue(reply.getJSONObject("data").getBooleanValue("charging"));
        // Exactly one reply, so the info is answered once and not again on later battery changes.
        assertEquals(1, replies.list.size());
    }

    @Test
    public void brightnessIsSetWithinItsRangeAndReadBackWithItsMode() {
        // 300 is above the 0..255 range and is clamped, so getValue reads 255.
        call("system.brightness", "setValue", "{value:300}");
        assertEquals("success", lastReply().getString("result"));
        call("system.brightness", "getValue", "{}");
        assertEquals(255, lastReply().getIntValue("data"));
        // Mode 1 is SCREEN_BRIGHTNESS_MODE_AUTOMATIC.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        call("system.brightness", "getMode", "{}");
        assertEquals(1, lastReply().getIntValue("data"));
        // A non-number value is answered with error.
        call("system.brightness", "setValue", "{value:'bright'}");
        assertEquals("error", lastReply().getString("result"));
    }

    @Test
    public void mediaVolumeIsSetAndReadWithItsBounds() {
        // Minimum volume 1, so getMediaMinVolume has a nonzero value to report.
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamMinVolume(1);
        call("system.volume", "setMediaVolume", "{volume:5}");
        assertEquals("success", lastReply().getString("result"));
        // The volume getters answer through call's return value rather than through a reply.
        assertEquals(5, call("system.volume", "getMediaVolume", "{}"));
        assertEquals(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                call("system.volume", "getMediaMaxVolume", "{}"));
        assertEquals(1, call("system.volume", "getMediaMinVolume", "{}"));
        // No volume argument is answered with errorCode 201.
        call("system.volume", "setMediaVolume", "{}");
        assertEquals(201, lastReply().getJSONObject("data").getIntValue("errorCode"));
    }

    @Test
    public void vibratorVibratesOneSecondExceptInSilentMode() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // vibrate without arguments lasts 1000 ms.
        call("system.vibrator", "vibrate", "{}");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        call("system.vibrator", "vibrate", "{}");
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void sensorEventsReachThePageUntilItUnsubscribes() {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The four arrays match by index: sensor type, subscribe method suffix and expected
        // payload.
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION, Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT};
        String[] names = {"Accelerometer", "Compass", "Proximity", "Light"};
        // The accelerometer sends x, y and z; the compass sends the first value as direction;
        // proximity and light both send it as distance.
        String[] expected = {"{\"x\":1.5,\"y\":-2.0,\"z\":9.8}", "{\"direction\":1.5}", "{\"distance\":1.5}", "{\"distance\":1.5}"};
        for (int i = 0; i < types.length; i++) {
            Sensor sensor = ShadowSensor.newInstance(types[i]);
            shadowOf(manager).addSensor(sensor);
            call("system.sensor", "subscribe" + names[i], "{}");
            // Each event goes only to listeners of that sensor and carries the values 1.5, -2 and
            // 9.8.
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{1.5f, -2f, 9.8f}).build(), sensor);
            assertEquals(expected[i], lastReply().getJSONObject("data").toJSONString());
        }
        // One listener per subscription; unsubscribing the accelerometer removes only its own.
        assertEquals(4, shadowOf(manager).getListeners().size());
        call("system.sensor", "unsubscribeAccelerometer", "{}");
        assertEquals(3, shadowOf(manager).getListeners().size());
    }

    @Test
    public void calendarInsertsAnEventIntoTheFirstCalendarOnceAllowed() {
        // A one-row cursor whose every int column is 3, so the first calendar's id is 3.
        shadowOf(activity.getContentResolver()).setCursor(Uri.parse("content://com.android.calendar/calendars"), new BaseCursor() {
            public int getCount() { return 1; }
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public int getInt(int column) { return 3; }
            public void close() { }
        });
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(41); // the provider gives the event row 42
        String event = "{title:'Review',startDate:1700000000000,endDate:1700003600000,description:'notes'}";
        call("system.calendar", "insert", event);
        // Both requested permissions are granted.
        answerPermissionRequest(true, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // The reply is the new event row's id.
        assertEquals(42, lastReply().getIntValue("data"));
        android.content.ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("content://com.android.calendar/events", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri().toString());
        assertEquals(3, (int) values.getAsInteger("calendar_id"));
        assertEquals("Review", values.getAsString("title"));
        // startDate and endDate pass through as millisecond longs into dtstart and dtend.
        assertEquals(1700000000000L, (long) values.getAsLong("dtstart"));
        assertEquals(1700003600000L, (long) values.getAsLong("dtend"));

        // Allowed ahead of time, so the next calls reply without a permission request.
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // A missing endDate is answered with errorCode 202.
        call("system.calendar", "insert", "{title:'Review',startDate:1700000000000}");
        assertEquals(202, lastReply().getJSONObject("data").getIntValue("errorCode"));
        // A non-number startDate is also 202; the count of 3 shows that each call replied only
        // once.
        call("system.calendar", "insert", "{title:'Review',startDate:'tomorrow',endDate:1700003600000}");
        assertEquals(3, replies.list.size());
        assertEquals(202, lastReply().getJSONObject("data").getIntValue("errorCode"));

        // the reminder is a row of its own, for the new event
        call("system.calendar", "insert", "{title:'Review',startDate:1700000000000,endDate:1700003600000,remindMinutes:15}");
        // Insert 2 is the third row: the first call's event, then this call's event, then its
        // reminder.
        ShadowContentResolver.InsertStatement reminder = shadowOf(activity.getContentResolver()).getInsertStatements().get(2);
        assertEquals("content://com.android.calendar/reminders", reminder.getUri().toString());
        // The reminder's event_id is the new event id that the call replied with.
        assertEquals(lastReply().getLongValue("data"), (long) reminder.getContentValues().getAsLong("event_id"));
        assertEquals(15, (int) reminder.getContentValues().getAsInteger("minutes"));
    }

    @Test
    public void aRefusedPermissionIsAnswered201() {
        call("system.calendar", "insert", "{title:'Review',startDate:1700000000000,endDate:1700003600000}");
        // One denied result among the two is enough for a 201 refusal.
        answerPermissionRequest(true, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(201, lastReply().getJSONObject("data").getIntValue("errorCode"));
        call("system.calendar", "insert", "{title:'Review',startDate:1700000000000,endDate:1700003600000}");
        // Answered with false, the request is refused with 201 too.
        answerPermissionRequest(false);
        assertEquals(201, lastReply().getJSONObject("data").getIntValue("errorCode"));
        // Neither refusal inserted anything, and each call replied exactly once.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(2, replies.list.size());
    }
}
