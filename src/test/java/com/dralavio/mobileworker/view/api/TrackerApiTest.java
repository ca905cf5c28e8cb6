/*
 * Checks MwTracker from the orders page after worker1's login, with Robolectric's LocationManager
 * shadow standing in for GPS. Tracking and SOS are started together and share one GPS listener
 * while the service stays in the foreground. A simulated fix is then shown on a map through a geo:
 * intent. Stopping both removes the listener and takes the service out of the foreground.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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

/** Job 41: MwTracker, as the orders page calls it after worker1's login; the GPS fix is played. */
@RunWith(RobolectricTestRunner.class)
public class TrackerApiTest {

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
    public void pageStartsAndStopsTrackingAndSosAndShowsItsFixOnTheMap() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        TrackerApi tracker = (TrackerApi) shadowOf(main.getMapAppsWebViews().get("orders")).getJavascriptInterface("MwTracker");
        ShadowLocationManager host = shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE));

        // Both start calls answer true when they succeed, and each records its own started flag.
        assertTrue(tracker.startTracking(5, "fine"));
        assertTrue(tracker.startSOS(1, "coarse"));
        assertTrue(tracker.isTrackingStarted());
        assertTrue(tracker.isSOSStarted());
        // Although tracking asks for "fine" and SOS for "coarse", exactly one listener is
        // registered on the GPS provider.
        assertEquals(1, host.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertFalse(shadowOf(AppHost.service).isForegroundStopped());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(4.25);
        fix.setTime(System.currentTimeMillis());
        // The fix is fed to the registered listener, and AppHost.idle lets its handling run before
        // the map is asked for.
        host.simulateLocation(fix);
        AppHost.idle();
        tracker.viewMyLocationOnMap("fine");
        Intent map = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The URI carries the fix as latitude,longitude, repeats it in q with the comma encoded as
        // %2C and labels it "My location" with %20 for the space, at zoom 16.
        assertEquals("geo:52.5,4.25?q=52.5%2C4.25(My%20location)&z=16", map.getDataString());

        tracker.stopTracking();
        tracker.stopSOS();
        assertFalse(tracker.isTrackingStarted());
        assertFalse(tracker.isSOSStarted());
        // The shared GPS listener goes only after both tracking and SOS have stopped.
        assertTrue(host.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(AppHost.service).isForegroundStopped());
    }
}
