/*
 * Tests the geolocation module over Robolectric's LocationManager shadow. A last known GPS fix, or
 * one passed to simulateLocation, stands in for the device. Replies and lastReply() come from
 * RenderedPage. waitFor polls until answers arrive, and idle advances the looper clock so timeouts
 * can fire.
 */
package io.dcloud.qapp.extend.module;

import static io.dcloud.qapp.QuickAppBaseActivityTest.idle;
import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** system.geolocation on a rendered page, over the device's LocationManager that Robolectric plays. */
@RunWith(RobolectricTestRunner.class)
public class GeolocationModuleTest extends RenderedPage {
    private LocationManager manager;

    @Before
    public void enableGps() {
        // Both location permissions are granted and GPS is enabled before each test, so the module
        // reaches the manager without asking first.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void getLocationAnswersWithTheFixOrTimesOutAfterTheGivenTime() throws Exception {
        // With a last known fix present, getLocation answers from it.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.23, 121.47));
        call("system.geolocation", "getLocation", "{timeout:5000}");
        waitFor(() -> !replies.list.isEmpty());
        JSONObject location = lastReply().getJSONObject("data");
        assertEquals(31.23, location.getDoubleValue("latitude"), 1e-9);
        assertEquals(121.47, location.getDoubleValue("longitude"), 1e-9);
        // Running past the 5000 ms timeout proves the timer was dropped after the answer: there is
        // still one reply and no late timeout.
        idle(5000);
        assertEquals(1, replies.list.size());

        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        call("system.geolocation", "getLocation", "{timeout:3000}");
        // After 2990 ms of a 3000 ms timeout there is no answer yet. The extra 10 ms reaches the
        // timeout exactly and gives errorCode 202.
        idle(2990);
        assertEquals(1, replies.list.size());
        idle(10);
        assertEquals("timeout", lastReply().getJSONObject("data").getString("errorMsg"));
        assertEquals(202, lastReply().getJSONObject("data").getIntValue("errorCode"));
    }

    @Test
    public void aSubscriptionGetsEachFixUntilUnsubscribed() throws Exception {
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.23, 121.47));
        call("system.geolocation", "subscribe", "{}");
        // Subscribe answers once right away from the last known fix, before any simulated update.
        waitFor(() -> replies.list.size() == 1);
        shadowOf(manager).simulateLocation(fix(30.5, 120.1));
        waitFor(() -> replies.list.size() >= 2);
        assertEquals(30.5, lastReply().getJSONObject("data").getDoubleValue("latitude"), 1e-9);

        call("system.geolocation", "unsubscribe", "{}");
        assertEquals("success", lastReply().getString("result"));
        int answered = replies.list.size();
        shadowOf(manager).simulateLocation(fix(29.0, 119.0));
        // The sleep gives any delivery on another thread a chance before idling, so an unchanged
        // count shows the listener was removed.
        Thread.sleep(200);
        idle(1000);
        assertEquals(answered, replies.list.size());
    }

    /**
     * Builds a GPS fix with 10 m accuracy, stamped with the current time.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
