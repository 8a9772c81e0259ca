/*
 * Runs LocationService bound the way the app binds it, and feeds it NMEA sentences and Android
 * fixes through the shadow LocationManager. Each startTracking and stopTracking call is recorded
 * as a line of text. The service reports on its own schedule and posts to the main thread, so
 * tests wait through nextCall(), which sleeps and idles the main looper until a matching line
 * appears. The callback shares two pieces of state with the tests: the calls list, and info, which
 * holds the LocationInfo from the last start call.
 */
package com.belmeto.lookntell.location;

import static com.serenegiant.activity.TestDevice.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private final List<String> calls = new ArrayList<>();
    private ServiceController<LocationService> controller;
    private LocationManager locationManager;
    private LocationInfo info;
    /**
     * Each call is turned into text from the formatted getters, so tests can match the displayed
     * latitude, longitude and speed with plain strings or patterns.
     */
    private final LocationService.LocationCallback callback = new LocationService.LocationCallback() {
        @Override
        public void startTracking(LocationInfo i) {
            info = i;
            calls.add("start " + i.getLatitudeText() + " " + i.getLongitudeText() + " " + i.getSpeedText());
        }

        @Override
        public void stopTracking(LocationInfo i) {
            calls.add("stop " + i.getLatitudeText());
        }
    };

    @Before
    public void bind() {
        // Android times must be read as UTC, as NMEA times are, whatever the phone's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        controller = Robolectric.buildService(LocationService.class).create();
        // The LocalBinder gives direct access to the service, so the callback is set on the same
        // instance the controller created and unbind() destroys.
        LocationService service = ((LocationService.LocalBinder) controller.get().onBind(new Intent())).getService();
        service.setCallback(callback);
        assertNotNull(service.getLocationInfo());
    }

    @After
    public void unbind() {
        controller.destroy();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The checksum is the XOR of every character of the body, written as two uppercase hex digits
     * after '*'.
     */
    static String nmea(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return "$" + body + String.format("*%02X", sum);
    }

    static String rmc(String time, String lat, String ns, String lon, String ew, String knots) {
        // Builds an RMC sentence with status A, the given position and speed in knots, and fixed
        // course and date fields.
        return nmea("GPRMC," + time + ",A," + lat + "," + ns + "," + lon + "," + ew + "," + knots + ",84.4,161226,,");
    }

    /** Waits for the service's once-a-second poll and runs what it posted to the main thread. */
    private String nextCall(String prefix) throws InterruptedException {
        // Allows up to 30 rounds of 200 ms, about 6 s, before failing. The first matching line is
        // returned and the whole list is cleared, so the next wait sees only calls made after this
        // one.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    calls.clear();
                    return call;
                }
            }
        }
        throw new AssertionError("no " + prefix + " call in " + calls);
    }

    @Test
    public void nmeaFixesReachTheCallbackWithHemispheresSpeedAndDistance() throws Exception {
        shadowOf(locationManager).simulateNmeaMessage(
                nmea("GPGGA,120000.00,3730.480,S,14500.000,W,1,08,0.9,545.4,M,46.9,M,,"), 0);
        // This sentence's checksum does not match its body. The values reported afterwards come
        // only from the valid sentences around it.
        shadowOf(locationManager).simulateNmeaMessage("$GPRMC,bad checksum*00", 0);
        shadowOf(locationManager).simulateNmeaMessage(rmc("120000.00", "3730.480", "S", "14500.000", "W", "10.0"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Just over a second, so the second RMC reaches the service after its next once-a-second
        // poll rather than in the same poll as the first.
        Thread.sleep(1100);
        shadowOf(locationManager).simulateNmeaMessage(rmc("120001.00", "3730.490", "S", "14500.000", "W", "10.0"), 0);
        String call = nextCall("start");
        // 10 knots × 1.852 is 18.52 km/h, shown as 18.5. 3730.480 is 37 + 30.48/60 = 37.508
        // degrees, negative because it is south.
        assertTrue(call, call.matches("start 37° 30\\.4\\d\\d'S 145° 00\\.000'W 18\\.5 km/h"));
        assertEquals(-37.508, info.getLatitude(), 0.001);

        shadowOf(locationManager).simulateNmeaMessage(rmc("120002.00", "3730.500", "S", "14500.000", "W", "10.0"), 0);
        nextCall("start");
        // 0.010 minutes of latitude is 0.010/60 degrees, about 18.5 m, which is the gap between
        // the last two fixes.
        assertEquals(18.5, info.getDistanceMoved(), 0.5);
    }

    @Test
    public void androidFixesMeasureDistanceAndAnNmeaFixFollowsThem() throws Exception {
        long now = System.currentTimeMillis();
        fix(locationManager, now, 37.5, 127.0, 5f);
        // 5 m/s × 3.6 gives 18.0 km/h.
        assertTrue(nextCall("start").startsWith("start 37° 30.000'N 127° 00.000'E 18.0 km/h"));

        fix(locationManager, now + 1000, 37.5001, 127.0, 5f);
        nextCall("start");
        // 0.0001 degrees of latitude is about 11.1 m.
        assertEquals(11.1, info.getDistanceMoved(), 0.5);

        // The NMEA time is formatted in UTC from the same clock as the Android fixes, two seconds
        // after the first, so it follows them even though the default zone is Seoul.
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("HHmmss.SS");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = utc.format(new java.util.Date(now + 2000));
        shadowOf(locationManager).simulateNmeaMessage(
                nmea("GPGGA," + time + ",3730.010,N,12700.000,E,1,08,0.9,545.4,M,46.9,M,,"), 0);
        shadowOf(locationManager).simulateNmeaMessage(rmc(time, "3730.010", "N", "12700.000", "E", "0.0"), 0);
        nextCall("start");
        // 3730.010 north is 37 + 0.010/60, about 37.50017, so the NMEA position has replaced the
        // last Android one.
        assertEquals(37.50017, info.getLatitude(), 1e-5);
    }

    @Test
    public void losingTheProviderStopsTracking() throws Exception {
        fix(locationManager, System.currentTimeMillis() - 120000, 37.5, 127.0, 0f);
        nextCall("start");
        // The same fix, older than 60 s, clears the position.
        assertEquals("stop Unknown", nextCall("stop"));
    }

    /** The polling threads that run now, but those of other tests' services. */
    private static List<Thread> pollingThreads(List<Thread> others) {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof LocationService.LocateThread && !others.contains(t)) threads.add(t);
        }
        return threads;
    }

    @Test
    public void aStartedServiceTracksAndABindLeavesOnePollingThread() throws Exception {
        // The service bound in bind() is destroyed first and the LocateThreads still alive are
        // noted, so only threads of the newly started service count below. unbind() then destroys
        // this new controller.
        controller.destroy();
        List<Thread> others = pollingThreads(new ArrayList<>());
        controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        controller.get().setCallback(callback);
        fix(locationManager, System.currentTimeMillis(), 37.5, 127.0, 5f);
        assertTrue(nextCall("start").startsWith("start 37° 30.000'N"));

        // After the bind, the loop allows up to 30 s for the new LocateThreads to come down to
        // one.
        controller.get().onBind(new Intent());
        long deadline = System.currentTimeMillis() + 30000;
        while (pollingThreads(others).size() > 1) {
            assertTrue("the first polling thread still runs", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        fix(locationManager, System.currentTimeMillis(), 37.5001, 127.0, 5f);
        // 0.0001 degrees is 0.006 minutes, so 30.000' becomes 30.006'. This shows the remaining
        // thread still delivers fixes.
        assertTrue(nextCall("start").startsWith("start 37° 30.006'N"));
    }
}
