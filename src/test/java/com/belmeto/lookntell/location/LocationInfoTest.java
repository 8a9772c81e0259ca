/*
 * Feeds LocationInfo fixes directly through onLocation and onNmea, and reads updateNmeaFix's code
 * after each one. The code is 1 for an accepted fix, 0 for a fix dropped or used only to reseed,
 * and 2 for no reception, as the assertion messages name them.
 */
package com.belmeto.lookntell.location;

import static com.serenegiant.activity.TestDevice.location;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationInfoTest {

    @Test
    public void filtersDropTimeGapsAndJumpsThenReseedAfterThreeJumps() {
        LocationInfo info = new LocationInfo(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        info.onLocation(location(now, 37.5, 127.0, 0f));
        assertEquals(1, info.updateNmeaFix());

        // The fix is 120000 ms (two minutes) after the seed but only 0.0001 degrees away, so it is
        // dropped for the time gap and not for distance.
        info.onLocation(location(now + 120000, 37.5001, 127.0, 0f));
        assertEquals("a fix two minutes later is a time gap", 0, info.updateNmeaFix());

        for (int i = 1; i <= 3; i++) {
            // 0.01 degrees of latitude is about 1.1 km covered in one second. Each of the three
            // jumps is dropped, and the held latitude stays 37.5.
            info.onLocation(location(now + i * 1000, 37.51, 127.0, 0f));
            assertEquals("a 1 km jump in a second", 0, info.updateNmeaFix());
        }
        assertEquals(37.5, info.getLatitude(), 0);

        info.onLocation(location(now + 4000, 37.51, 127.0, 0f));
        assertEquals("the first fix after three jumps reseeds", 0, info.updateNmeaFix());
        // One second and 0.0001 degrees (about 11 m) after the reseed, the fix is accepted and
        // becomes the position.
        info.onLocation(location(now + 5000, 37.5101, 127.0, 0f));
        assertEquals(1, info.updateNmeaFix());
        assertEquals(37.5101, info.getLatitude(), 0);

        info.onLocation(null);
        assertEquals("no reception", 2, info.updateNmeaFix());
    }

    @Test
    public void replayWithoutALogFileReadsTheSentencesGiven() {
        LocationInfo info = new LocationInfo(RuntimeEnvironment.getApplication());
        // In replay mode the sentences are handed to onNmea directly. 3730.490 north is 37 +
        // 30.49/60, which is about 37.508.
        info.replayMode = true;
        info.onNmea(LocationServiceTest.nmea("GPGGA,120000.00,3730.480,N,12700.000,E,1,08,0.9,545.4,M,46.9,M,,"));
        info.onNmea(LocationServiceTest.rmc("120000.00", "3730.480", "N", "12700.000", "E", "10.0"));
        assertEquals("the first fix seeds", 0, info.updateNmeaFix());
        info.onNmea(LocationServiceTest.rmc("120001.00", "3730.490", "N", "12700.000", "E", "10.0"));
        assertEquals(1, info.updateNmeaFix());
        assertEquals(37.508, info.getLatitude(), 0.001);
    }
}
