/*
 * Checks location supply, tracking and SOS reporting through the orders page's MwLocation and
 * MwTracker objects after a real login, with the GPS and network providers both enabled. simulate
 * reports a fix on one provider and idles. The timer helpers read the track manager's Timer fields
 * and the JDK Timer's private task queue with Unsafe. They read the first task's next execution
 * time, or set it to now and notify the queue so the Timer's own thread runs the task. Posts are
 * read back from the host's server by store name. tearDown terminates the track manager before
 * stopping the host.
 */
package com.dralavio.mobileworker.manager.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.LoginActivity;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.view.WorkflowAppWebView;
import com.dralavio.mobileworker.view.api.LocationApi;
import com.dralavio.mobileworker.view.api.TrackerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import sun.misc.Unsafe;

/**
 * Jobs 18 (location supply) and 19 (tracking and SOS reporting), from a workflow app's MwLocation
 * and MwTracker objects after a real login. Robolectric's location manager plays the GPS and
 * network providers; the tests move each TrackTimer's next run to now, as its clock would once the
 * delay has passed, and let the Timer's own thread run it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private MainActivity main;
    private WorkflowAppWebView orders;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = AppHost.app().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppHost.serveService();
        main = AppHost.login("worker1", "secret1", 2);
        orders = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(orders);
    }

    @After
    public void tearDown() {
        AppHost.service.getTrackManager().terminate();
        AppHost.stop();
    }

    @Test
    public void fixesReachTheLastLocationAndTrackingAndSosPostThemAtTheirInterval() throws Exception {
        simulate(LocationManager.NETWORK_PROVIDER, 48.1, 1000);
        LocationApi location = (LocationApi) shadowOf(orders).getJavascriptInterface("MwLocation");
        // Only the network fix has been reported so far, so the last location carries its
        // latitude, 48.1.
        assertTrue(location.getLastLocation(), location.getLastLocation().contains("\"latitude\":48.1"));

        TrackerApi tracker = (TrackerApi) shadowOf(orders).getJavascriptInterface("MwTracker");
        long before = System.currentTimeMillis();
        // The first run is set 10000 ms after the call, so it must fall between 10000 ms after
        // before and 10000 ms after after.
        assertTrue(tracker.startTracking(5, "fine"));
        long after = System.currentTimeMillis();
        Timer timer = timer("trackTimer");
        assertTrue(nextRun(timer) >= before + 10000 && nextRun(timer) <= after + 10000);
        // GPS runs for FINE tracking: its fix is the one posted
        simulate(LocationManager.GPS_PROVIDER, 48.2, 2000);
        // runNow returns the time it wrote as the task's next run; the gap checks below are
        // measured from it.
        long ran = runNow(timer);
        assertTrue(AppHost.waitFor(() -> AppHost.server.messages("session/worker1", "track").size() == 1, 10));
        // The track post carries 48.2, the GPS fix, not the earlier network fix.
        assertTrue(AppHost.server.messages("session/worker1", "track").get(0).contains("\"latitude\":48.2"));
        // An interval of 5 gives a period of 5 × 60000 = 300000 ms between runs.
        assertEquals(5 * 60000, nextRun(timer) - ran);

        // SOS with coarse accuracy posts to the protect store. Its latitude is 48.1, the network
        // fix, while fine tracking posted the GPS fix.
        assertTrue(tracker.startSOS(1, "coarse"));
        Timer sos = timer("sosTimer");
        ran = runNow(sos);
        assertTrue(AppHost.waitFor(() -> AppHost.server.messages("session/worker1", "protect").size() == 1, 10));
        assertTrue(AppHost.server.messages("session/worker1", "protect").get(0).contains("\"latitude\":48.1"));
        // An interval of 1 gives 60000 ms, the same minutes-to-milliseconds rule as tracking.
        assertEquals(60000, nextRun(sos) - ran);
        // Starting SOS leaves tracking running; both report started.
        assertTrue(tracker.isTrackingStarted() && tracker.isSOSStarted());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsLeadsToTheLoginScreen() throws Exception {
        simulate(LocationManager.NETWORK_PROVIDER, 48.1, 1000);
        TrackerApi tracker = (TrackerApi) shadowOf(orders).getJavascriptInterface("MwTracker");
        tracker.startTracking(1, "coarse");
        // the session ends on the server's side
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server.baseUrl() + "/mobile/session/"
                + AppHost.server.sessionId("worker1") + "/logout").openConnection();
        // A 200 confirms the server has ended the session before the track task runs.
        assertEquals(200, c.getResponseCode());

        // The track run finds its session unknown and calls the page's onLogout instead of
        // posting.
        runNow(timer("trackTimer"));
        assertTrue(AppHost.waitFor(() -> "javascript:onLogout()".equals(shadowOf(orders).getLastLoadedUrl()), 10));
        // Each page reports its logout as done; after that the logout finishes, the main activity
        // finishes and LoginActivity is started.
        for (WorkflowAppWebView page : main.getMapAppsWebViews().values()) AppHost.state(page).logoutCompleted(true);
        assertTrue(AppHost.waitFor(() -> main.isFinishing() && !AppHost.service.getUserManager().loggingOut(), 10));
        assertEquals(LoginActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        // No track post was stored for the ended session.
        assertTrue(AppHost.server.messages("session/worker1", "track").isEmpty());
    }

    /** The service's foreground is counted per manager: tracking's end leaves the page's GPS request in force. */
    @Test
    public void stoppingTrackingKeepsTheForegroundThePageStillNeeds() {
        ((LocationApi) shadowOf(orders).getJavascriptInterface("MwLocation")).toggleGpsState(true);
        TrackerApi tracker = (TrackerApi) shadowOf(orders).getJavascriptInterface("MwTracker");
        tracker.startTracking(1, "coarse");
        tracker.stopTracking();
        assertFalse(shadowOf(AppHost.service).isForegroundStopped());
        assertNotNull(shadowOf(AppHost.service).getLastForegroundNotification());
    }

    /** The provider reports a fix, as the device's location hardware would. */
    private void simulate(String provider, double latitude, long time) {
        // Idling delivers the fix to the app's location listeners before the caller checks
        // anything.
        shadowOf(locationManager).simulateLocation(fix(provider, latitude, time));
        AppHost.idle();
    }

    private static Location fix(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        // Every fix has the same longitude, so the tests tell fixes apart by latitude.
        location.setLongitude(11.5);
        location.setTime(time);
        return location;
    }

    // java.util keeps the Timer's queue private and closed to reflection; Unsafe reads it.
    private static final Unsafe UNSAFE = unsafe();

    private static Unsafe unsafe() {
        try {
            // theUnsafe is the static field holding the Unsafe instance, so get(null) reads it.
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            // A failure here stops the test class from initialising, so every test fails at once.
            throw new AssertionError(e);
        }
    }

    private static Object read(Object o, Field field) {
        // Reading by field offset skips Java access checks, so it works on the JDK's private
        // fields where reflection is refused.
        return UNSAFE.getObject(o, UNSAFE.objectFieldOffset(field));
    }

    /** The manager's TrackTimer in the given field. */
    private static Timer timer(String field) throws Exception {
        // The field names are trackTimer and sosTimer in TrackManagerImpl.
        return (Timer) read(AppHost.service.getTrackManager(), TrackManagerImpl.class.getDeclaredField(field));
    }

    private static Object queue(Timer timer) throws Exception {
        // Timer keeps its pending tasks in a TaskQueue object held in its queue field.
        return read(timer, Timer.class.getDeclaredField("queue"));
    }

    private static TimerTask task(Object queue) throws Exception {
        // TaskQueue is a heap that starts at index 1, so slot 1 holds the task due first.
        return ((TimerTask[]) read(queue, queue.getClass().getDeclaredField("queue")))[1];
    }

    private static long nextRun(Timer timer) throws Exception {
        Object queue = queue(timer);
        // Timer's own thread guards the queue with this same lock, so the read cannot overlap a
        // reschedule.
        synchronized (queue) {
            return UNSAFE.getLong(task(queue), UNSAFE.objectFieldOffset(TimerTask.class.getDeclaredField("nextExecutionTime")));
        }
    }

    /** Moves the timer's next run to now and wakes its thread, which runs the task; returns that time. */
    private static long runNow(Timer timer) throws Exception {
        Object queue = queue(timer);
        long now = System.currentTimeMillis();
        synchronized (queue) {
            // The task is made due now under the queue lock, and notify wakes the Timer thread
            // from its timed wait, so it sees the task is due and runs it.
            UNSAFE.putLong(task(queue), UNSAFE.objectFieldOffset(TimerTask.class.getDeclaredField("nextExecutionTime")), now);
            queue.notify();
        }
        return now;
    }
}
