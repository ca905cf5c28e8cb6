/*
 * Sends device-level system actions the way the server does. action stores a KeyValuePayload in
 * the device's _system.action store on the host's server and then pushes only that message's id,
 * so the app must fetch the action and run it. setUp registers the push token tok15 and prepares
 * location for locate before the service starts. Each test waits for the action's effects on
 * activities, managers, preferences, the outbound queue or the server's stores, because the action
 * runs off the test thread.
 */
package com.dralavio.mobileworker.manager.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.activity.EntryPointActivity;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.activity.antitheft.LockActivity;
import com.dralavio.mobileworker.gcm.MwFirebaseMessagingService;
import com.dralavio.mobileworker.service.ServiceIntentRegister;
import com.dralavio.mobileworker.view.api.CommsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15: a `_system.action` push fetched from the device's store runs lock, unlock, locate, wipe or clear_queue. */
@RunWith(RobolectricTestRunner.class)
public class SystemActionsTest {

    private static final String DEVICE = "device/__fcm__tok15";

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // The token given here, tok15, is the one DEVICE ends with, so the posts and pushes below
        // go to this device's store.
        Robolectric.buildService(MwFirebaseMessagingService.class).create().get().onNewToken("tok15");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(AppHost.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppHost.serveService();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void lockShowsTheLockScreenAndUnlockDismissesIt() throws Exception {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        action("{\"action\":\"lock\",\"password\":\"1234\",\"message\":\"Call the office\"}");

        // Lock both finishes the main activity and starts another one, and the test waits for both
        // together.
        assertTrue(AppHost.waitFor(() -> main.isFinishing() && shadowOf(AppHost.app()).peekNextStartedActivity() != null, 10));
        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is built into a real LockActivity, so its message view can be checked
        // against the message field the action sent.
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, started).setup().get();
        AppHost.idle();
        assertEquals("Call the office", ((TextView) lock.findViewById(R.id.textViewLockMessage)).getText().toString());
        // The lock is recorded and the user is logged out, which gives unlock below state to undo.
        assertTrue(AppHost.waitFor(() -> AppHost.service.getSystemActionManager().isLockRecorded(), 10));
        assertTrue(AppHost.waitFor(() -> !AppHost.service.getUserManager().isLoggedIn(), 10));

        action("{\"action\":\"unlock\"}");
        // Unlock finishes the lock screen, clears the recorded lock and starts EntryPointActivity,
        // which is the next started activity checked below.
        assertTrue(AppHost.waitFor(lock::isFinishing, 10));
        assertFalse(AppHost.service.getSystemActionManager().isLockRecorded());
        assertEquals(EntryPointActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locatePostsTheLastLocationToTheDeviceTrackStore() throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        shadowOf(AppHost.app().getSystemService(LocationManager.class)).simulateLocation(fix);

        // Locate runs with no user logged in and posts the last location to the device's own track
        // store, not to a session store.
        action("{\"action\":\"locate\"}");

        assertTrue(AppHost.waitFor(() -> AppHost.server.messages(DEVICE, "track").size() == 1, 10));
        String track = AppHost.server.messages(DEVICE, "track").get(0);
        assertTrue(track, track.contains("48.8566") && track.contains("2.3522"));
    }

    @Test
    public void clearQueueEmptiesTheOutboundQueue() throws Exception {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        CommsApi comms = (CommsApi) shadowOf(main.getMapAppsWebViews().get("orders")).getJavascriptInterface("MwComms");
        // unattended: sent on Wi-Fi only, so it waits in the queue on the host's mobile network
        comms.sendMessageAndRetry("{\"@type\":\".StringPayload\",\"message\":\"later\"}", "ok", "err", 0, 0, false, "SESSION", true);
        // A queue size of one shows the message is being held, not sent, before clear_queue runs.
        assertTrue(AppHost.waitFor(() -> comms.getCurrentQueueSize() == 1, 10));

        action("{\"action\":\"clear_queue\"}");

        assertTrue(AppHost.waitFor(() -> comms.getCurrentQueueSize() == 0, 10));
        // The session store stays empty, so the cleared message was dropped rather than flushed to
        // the server.
        assertTrue(AppHost.server.messages("session/worker1", "orders").isEmpty());
    }

    @Test
    public void wipeResetsActivationAndSettingsLogsOutAndStops() throws Exception {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        action("{\"action\":\"wipe\"}");

        // Wipe ends with the service stopping itself and its registered intent cleared; both are
        // awaited in one condition.
        assertTrue(AppHost.waitFor(() -> shadowOf(AppHost.service).isStoppedBySelf()
                && ServiceIntentRegister.getMobileWorkerServiceIntent() == null, 10));
        assertTrue(main.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // The server_url setting is gone from the default preferences.
        assertFalse(prefs.contains("server_url"));
        assertFalse(AppHost.service.getActivationManager().isActivated());
        assertTrue(AppHost.waitFor(() -> !AppHost.service.getUserManager().isLoggedIn(), 10));
    }

    private static void action(String message) throws Exception {
        // post returns the stored message's id; the push carries only the store name, that id and
        // the DEVICE scope.
        String id = AppHost.post(DEVICE, "_system.action", "{\"@type\":\".KeyValuePayload\",\"message\":" + message + "}");
        AppHost.push("_system.action", id, "DEVICE");
    }
}
