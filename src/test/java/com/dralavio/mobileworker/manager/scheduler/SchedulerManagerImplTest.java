/*
 * Exercises scheduled data jobs and alarms through the orders page's MwBackgroundService object
 * after a real login. setUp grants location permissions, enables the network provider, logs in and
 * reports one network fix, so a job's coarse location block has a value to post. Each test
 * schedules through the page object, takes the alarm the scheduler armed on the shadow
 * AlarmManager and fires it by hand. It then reads the results back from the host server's session
 * store or from the page's loaded URL and the notification manager. nextAlarm waits for the
 * scheduler's own thread to arm the alarm, so a test never fires before it exists.
 */
package com.dralavio.mobileworker.manager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.view.WorkflowAppWebView;
import com.dralavio.mobileworker.view.api.BackgroundServiceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * Jobs 20 (scheduled data jobs) and 21 (alarms), from a workflow app's MwBackgroundService object
 * after a real login. Robolectric's AlarmManager holds the alarms; the tests fire each one as the
 * AlarmManager would when its time comes.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulerManagerImplTest {

    private MainActivity main;
    private WorkflowAppWebView orders;
    private BackgroundServiceApi background;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Permissions and the provider are set before serveService, so they are already in place
        // when the service starts.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = AppHost.app().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppHost.serveService();
        main = AppHost.login("worker1", "secret1", 2);
        orders = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(orders);
        background = (BackgroundServiceApi) shadowOf(orders).getJavascriptInterface("MwBackgroundService");
        alarms = shadowOf(AppHost.app().getSystemService(AlarmManager.class));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        // Latitude 48.1 is what the first job post must carry.
        shadowOf(locationManager).simulateLocation(fix);
        AppHost.idle();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void aScheduledJobPostsDataPayloadsUntilItsEnd() {
        // The end is 2.5 s away, so the test can wait past it and fire the same repeating alarm
        // once more after the job has ended.
        long end = System.currentTimeMillis() + 2500;
        // (interval ms, end, data config, extra message, retries, lifetime, persistent, exact) as the manager reads them
        String jobId = background.schedule(60000, end, "{\"location\":{\"mode\":\"coarse\"},\"DEVICE\":{}}",
                "{\"@type\":\".ObjectPayload\",\"message\":{\"shift\":\"A\"}}", 0, 0, false, false);
        assertTrue(jobId.startsWith("job_orders_"));
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // The 60000 ms interval passed to schedule becomes the repeating alarm's interval.
        assertEquals(60000, alarm.getIntervalMs());

        alarms.fireAlarm(alarm);
        // Firing the alarm leads to a post that happens off the test thread, so the test polls the
        // server instead of idling once.
        assertTrue(AppHost.waitFor(() -> AppHost.server.messages("session/worker1", "orders").size() == 1, 10));
        String posted = AppHost.server.messages("session/worker1", "orders").get(0);
        // One post carries the DataPayload type, the simulated latitude, a serialNo field and the
        // extra message's shift field, so the data config and the extra message end up in the same
        // post.
        assertTrue(posted, posted.contains("\".DataPayload\"") && posted.contains("\"latitude\":48.1")
                && posted.contains("serialNo") && posted.contains("\"shift\":\"A\""));

        // the repeating alarm goes off again after the job's end: nothing is posted and it is cancelled
        assertTrue(AppHost.waitFor(() -> System.currentTimeMillis() > end, 5));
        alarms.fireAlarm(nextAlarm());
        AppHost.idle();
        // No alarm is left and there is still only one message: the expired job cancelled its
        // alarm without posting.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(1, AppHost.server.messages("session/worker1", "orders").size());
    }

    @Test
    public void anAlarmGoesToThePageOrWaitsInTheQueueAndNotifiesWithATitle() {
        NotificationManager notifications = AppHost.app().getSystemService(NotificationManager.class);
        // (delay ms, callback, title, message)
        String first = background.setAlarm(60000, "onAlarm", "Shift ends", "Hand over");
        alarms.fireAlarm(nextAlarm());
        AppHost.idle();
        // While the activity is in front, a fired alarm is delivered by loading a javascript: URL
        // that calls the named callback with a JSON object whose id is the one setAlarm returned.
        assertTrue(shadowOf(orders).getLastLoadedUrl().startsWith("javascript:onAlarm({\"id\":\"" + first + "\""));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Shift ends", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Hand over", shadowOf(shown.get(0)).getContentText());

        // the screen is not in front: the alarm only waits in the queue, and without a title nothing is shown
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // A null title and message mean this alarm must add no notification, so the count below
        // stays at one.
        String second = background.setAlarm(1000, "onAlarm", null, null);
        alarms.fireAlarm(nextAlarm());
        AppHost.idle();
        // The last loaded URL still names the first alarm, so the second one never reached the
        // page.
        assertTrue(shadowOf(orders).getLastLoadedUrl().contains(first));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // popGoneOffAlarm hands back the first alarm, then the second, then null. So the first
        // alarm was queued as well as delivered to the page, and null marks the empty queue.
        assertTrue(background.popGoneOffAlarm().contains(first));
        assertTrue(background.popGoneOffAlarm().contains(second));
        assertNull(background.popGoneOffAlarm());
    }

    /** The alarm the scheduler's thread arms, once armed. */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        // The scheduler arms alarms from its own thread, so the shadow's next alarm can be null
        // for a while; waiting here keeps the test from firing before it is armed.
        assertTrue(AppHost.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 10));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        return alarm;
    }
}
