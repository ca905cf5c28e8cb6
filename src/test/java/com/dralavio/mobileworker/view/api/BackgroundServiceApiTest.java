/*
 * Checks the MwBackgroundService bridge of the orders page after worker1 logs in. A scheduled job
 * sends a data message to the stub server when its alarm fires. A one-off alarm calls a page
 * function and can be popped once. An event action turns the SOS broadcast into a page callback.
 * Alarms are located by matching the end of their saved intent action to the id the bridge
 * returned, then fired through Robolectric's shadow AlarmManager. The page and alarms fields set
 * in setUp are shared by both helpers.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * Job 47: MwBackgroundService, as the orders page calls it after worker1's login. The system's alarms are
 * fired through Robolectric's AlarmManager, the SOS key as its broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceApiTest {

    private WorkflowAppWebView page;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.serveService();
        page = AppHost.login("worker1", "secret1", 2).getMapAppsWebViews().get("orders");
        AppHost.pageReady(page);
        // Every alarm the app sets is recorded by this shadow, which is where find looks.
        alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void pageSchedulesAJobSetsAnAlarmAndHearsTheSosKey() {
        BackgroundServiceApi background = (BackgroundServiceApi) shadowOf(page).getJavascriptInterface("MwBackgroundService");

        // The second argument is an hour from now (3600000 ms); the returned job id is what armed
        // matches against.
        String job = background.schedule(60000, System.currentTimeMillis() + 3600000, "{\"DEVICE\":{}}",
                "{\"@type\":\".ObjectPayload\",\"message\":{\"van\":\"12-ABC\"}}");
        alarms.fireAlarm(armed(job));
        // The job's message lands in worker1's session mailbox for orders; the assertion text
        // shows the message if the checks fail.
        assertTrue(AppHost.waitFor(() -> AppHost.server.messages("session/worker1", "orders").size() == 1, 10));
        String sent = AppHost.server.messages("session/worker1", "orders").get(0);
        // The sent message must be a DataPayload with a dataMap that starts with serialNo and must
        // carry the page's object under extraPayload.
        assertTrue(sent, sent.contains("\"@type\":\".DataPayload\"") && sent.contains("\"dataMap\":{\"serialNo\":")
                && sent.contains("\"extraPayload\":{\"message\":{\"van\":\"12-ABC\"}"));
        background.cancelScheduledJob(job);
        // Cancelling removes the armed alarm, so find returns null for the job id.
        assertNull(find(job));

        String alarm = background.setAlarm(30000, "onAlarm", "Van check", "Check the van");
        alarms.fireAlarm(armed(alarm));
        AppHost.idle();
        // The callback gets a JSON object whose id field is the alarm id returned by setAlarm.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:onAlarm({\"id\":\"" + alarm + "\""));
        assertTrue(background.popGoneOffAlarm().contains("\"notificationTitle\":\"Van check\""));
        // The gone-off alarm is handed out once: the second pop finds nothing.
        assertNull(background.popGoneOffAlarm());

        // KEY_SOS is bound to an APP_CALLBACK action naming onSos, and the returned id must be
        // non-null.
        String event = background.registerEventAction("KEY_SOS", "{}", "APP_CALLBACK", "{\"callback\":\"onSos\"}");
        assertNotNull(event);
        AppHost.app().sendBroadcast(new Intent("android.intent.action.SOS_BUTTON"));
        AppHost.idle();
        // The callback is called with no arguments.
        assertEquals("javascript:onSos()", shadowOf(page).getLastLoadedUrl());
    }

    /** The alarm the app armed for the job or alarm id (armed on a thread of its own). */
    private ShadowAlarmManager.ScheduledAlarm armed(String id) {
        // The wait fails the test on timeout, so a null alarm is never passed to fireAlarm.
        assertTrue(AppHost.waitFor(() -> find(id) != null, 10));
        return find(id);
    }

    /**
     * Scans every scheduled alarm and returns the first whose pending intent's action ends with
     * the id, or null if none does.
     */
    private ShadowAlarmManager.ScheduledAlarm find(String id) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm each : scheduled) {
            if (shadowOf(each.operation).getSavedIntent().getAction().endsWith(id)) return each;
        }
        return null;
    }
}
