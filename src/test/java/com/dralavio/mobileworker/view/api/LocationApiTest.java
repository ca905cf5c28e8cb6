/*
 * Checks the MwLocation bridge of the orders page. Before any fix, getLastLocation returns the
 * text "null". Turning GPS on adds one GPS listener, and after a network fix and a later GPS fix
 * the GPS values are reported as JSON. Turning GPS off removes the listener, while network fixes
 * still update the reading. fix builds each played Location with a fixed longitude, accuracy and
 * speed.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 42: MwLocation, as the orders page calls it after worker1's login; the GPS and network fixes are played. */
@RunWith(RobolectricTestRunner.class)
public class LocationApiTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.serveService();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void pageTurnsGpsOnAndReadsTheNewerFix() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        LocationApi location = (LocationApi) shadowOf(main.getMapAppsWebViews().get("orders")).getJavascriptInterface("MwLocation");
        ShadowLocationManager host = shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE));
        assertEquals("null", location.getLastLocation());

        location.toggleGpsState(true);
        assertEquals(1, host.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // The network fix has time 1000 and latitude 52.0; the GPS fix has time 2000 and latitude
        // 52.1.
        host.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.0, 1000));
        host.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.1, 2000));
        AppHost.idle();
        String json = location.getLastLocation();
        // The expected JSON is the GPS fix, which is also the later one; startsWith makes the
        // field order part of the check.
        assertTrue(json, json.startsWith("{\"latitude\":52.1,\"longitude\":4.3,\"gpsTime\":2000,\"horizontalAccuracy\":5.0,"));
        assertTrue(json, json.contains("\"speed\":1.5,\"provider\":\"gps\""));

        location.toggleGpsState(false);
        assertTrue(host.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // With GPS off, a network fix at time 3000 must still replace the reading.
        host.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.2, 3000));
        AppHost.idle();
        assertTrue(location.getLastLocation().startsWith("{\"latitude\":52.2,"));
    }

    private static Location fix(String provider, double latitude, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(4.3);
        fix.setTime(time);
        // Elapsed realtime is the time in milliseconds times 1,000,000, e.g. 2000 gives
        // 2,000,000,000 ns, so both clocks of a fix agree.
        fix.setElapsedRealtimeNanos(time * 1_000_000);
        fix.setAccuracy(5);
        fix.setSpeed(1.5f);
        return fix;
    }
}
