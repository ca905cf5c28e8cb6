/*
 * Registers events and their actions through the orders page's MwBackgroundService interface after
 * a real login, and plays each trigger with Robolectric's location manager, sensor manager and
 * broadcasts. Before the service is served, setUp grants location, camera and audio permissions,
 * enables GPS, and adds an accelerometer, a back camera and a low-quality camcorder profile for
 * camera 0. The tests then read the effects from the page's last loaded JavaScript URL, the fake
 * server's session messages and attachments, the lock manager, the action bar and the capture
 * state. params and message build the JSON strings the interface takes.
 */
package com.dralavio.mobileworker.manager.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.manager.capture.RecordingState;
import com.dralavio.mobileworker.view.WorkflowAppWebView;
import com.dralavio.mobileworker.view.api.BackgroundServiceApi;
import com.dralavio.mobileworker.view.api.LocationApi;
import com.dralavio.mobileworker.view.api.LockApi;
import com.dralavio.mobileworker.view.api.MediaApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Jobs 22 (events and actions), 23 (fall detection) and 24 (SOS and power keys): each event
 * registered from a workflow app's MwBackgroundService object after a real login, played by
 * Robolectric's location manager, sensor manager and broadcasts, triggers its actions; together
 * they run the alarm action and the nine others.
 */
@RunWith(RobolectricTestRunner.class)
public class EventActionsTest {

    private MainActivity main;
    private WorkflowAppWebView orders;
    private BackgroundServiceApi background;
    private LocationManager locationManager;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        locationManager = AppHost.app().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the device's accelerometer and back camera
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The fall tests rely on this accelerometer; the last test counts the sensor manager's
        // listeners to see the fall event attach and detach.
        shadowOf(AppHost.app().getSystemService(SensorManager.class)).addSensor(accelerometer);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Gives camera 0, the back camera above, a low-quality profile for the video capture
        // action to use.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(1, 0, 2, 2, 256000, 15, 176, 144, 3, 1, 12200, 8000));
        // The hardware set up above is in place before the service is served and the user logs in.
        AppHost.serveService();
        main = AppHost.login("worker1", "secret1", 2);
        orders = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(orders);
        background = (BackgroundServiceApi) shadowOf(orders).getJavascriptInterface("MwBackgroundService");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void aSpeedOverTheLimitSendsPayloadsAndCallsThePage() {
        // The fix below has speed 35, above the high threshold of 30, so the event fires.
        String event = background.registerEventAction("GPS_SPEED_EXCEEDS", params("threshold_high", "30", "threshold_low", "20"),
                "SEND_PAYLOAD", params("message", message("now")));
        // A non-null id means the event and its first action were accepted; the next actions are
        // added under the same id.
        assertNotNull(event);
        assertTrue(background.addActionToEvent(event, "SEND_AND_RETRY_PAYLOAD",
                params("message", message("queued"), "maxRetries", "3", "maxLifetime", "60000")));
        assertTrue(background.addActionToEvent(event, "SEND_AND_RETRY_LOCATION_PAYLOAD",
                params("maxRetries", "3", "maxLifetime", "60000", "mode", "fine")));
        // APP_CALLBACK calls the named page function, checked below as javascript:onSpeeding().
        assertTrue(background.addActionToEvent(event, "APP_CALLBACK", params("callback", "onSpeeding")));
        ((LocationApi) shadowOf(orders).getJavascriptInterface("MwLocation")).toggleGpsState(true);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        fix.setSpeed(35);
        shadowOf(locationManager).simulateLocation(fix);
        AppHost.idle();

        // The callback is already loaded after idle, while the three posts go over the network and
        // are waited for.
        assertEquals("javascript:onSpeeding()", shadowOf(orders).getLastLoadedUrl());
        // Three posts are expected: the plain payload, the retried payload, and the retried
        // location payload, whose TrackPayload carries the fix's speed of 35.
        assertTrue(AppHost.waitFor(() -> AppHost.server.messages("session/worker1", "orders").size() == 3, 10));
        String posted = String.join("\n", AppHost.server.messages("session/worker1", "orders"));
        assertTrue(posted, posted.contains("\"message\":\"now\"") && posted.contains("\"message\":\"queued\"")
                && posted.contains("\".track.TrackPayload\"") && posted.contains("\"speed\":35"));
    }

    @Test
    public void aFallSoundsTheAlarmLocksAndSendsAVideo() throws Exception {
        // the device's notification sound
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a duration of 1000 and no preparation delay, so a player
        // created for the alarm can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the shadow of each MediaPlayer the app creates, so the alarm's player can be found
        // among them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppHost.app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The readings below fit these thresholds: (0.5, 0.5, 0.5) has length about 0.87, under 2;
        // (20, 15, 5) has length about 25.5, over 25; the resting (0.1, 9.8, 0.1) is about 9.8,
        // under the movement threshold of 12.
        String event = background.registerEventAction("ACCELEROMETER_FALL", params("fall_threshold", "2", "fall_min_time", "10",
                        "impact_threshold", "25", "verify_movement_delay", "0", "verify_movement_time", "10",
                        "verify_movement_threshold", "12", "rearm_delay", "0"),
                "ALARM", params("type", "notification"));
        assertTrue(background.addActionToEvent(event, "LOCK", "{}"));
        // The video action records with the camera from setUp and posts the fall message with the
        // video as its attachment, checked at the end.
        assertTrue(background.addActionToEvent(event, "START_VIDEO_CAPTURE_AND_SEND_PAYLOAD",
                params("message", message("fall"), "duration", "50", "bufferSize", "1")));

        // free fall, an impact, then the device lies still
        accelerate(0.5f, 0.5f, 0.5f);
        // The 20 ms sleeps space the readings' nanoTime stamps beyond the 10 given for
        // fall_min_time and verify_movement_time.
        Thread.sleep(20);
        accelerate(0.5f, 0.5f, 0.5f);
        accelerate(20, 15, 5);
        Thread.sleep(20);
        accelerate(0.1f, 9.8f, 0.1f);
        AppHost.idle();

        // The alarm plays through at least one of the collected players.
        assertTrue(players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED));
        assertTrue(((LockApi) shadowOf(orders).getJavascriptInterface("MwLock")).isLocked());
        // Lock mode hides the main screen's action bar; the SOS test checks it shows again after
        // unlocking.
        assertFalse(main.getSupportActionBar().isShowing());
        assertTrue(AppHost.waitFor(() -> AppHost.server.messages("session/worker1", "orders").size() == 1, 10));
        JSONObject posted = new JSONObject(AppHost.server.messages("session/worker1", "orders").get(0));
        assertEquals("fall", posted.getString("message"));
        String video = posted.getJSONArray("attachmentDescriptors").getJSONObject(0).getString("id");
        // The attachment id starts with video_, and its bytes reached the server.
        assertTrue(video.startsWith("video_"));
        assertNotNull(AppHost.server.attachment("session/worker1", "orders", video));
    }

    @Test
    public void thePowerKeyLocksAndRecordsTheSosKeySendsTheRecordingAndUnlocks() throws Exception {
        // Three screen-on and screen-off cycles within 10000 are required; the loop below sends
        // exactly three.
        String power = background.registerEventAction("POWER_KEY_MULTI_PRESS", params("number_of_cycles_required", "3",
                "time_interval_required", "10000", "reactivation_delay", "0"), "LOCK", "{}");
        // The recording must still be running after the key presses; the test stops it itself
        // through MwMedia.
        assertTrue(background.addActionToEvent(power, "CAPTURE", params("type", "audio", "maxRecTime", "0", "bufferSize", "2")));
        String sos = background.registerEventAction("KEY_SOS", "{}", "UNLOCK", "{}");
        assertTrue(background.addActionToEvent(sos, "SEND_AND_RETRY_MEDIA_PAYLOAD",
                params("message", message("sos"), "maxRetries", "3", "maxLifetime", "60000")));

        // Each pass sends screen-on, then screen-off, and lets the service handle both before the
        // next pass.
        for (int i = 0; i < 3; i++) {
            AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            AppHost.idle();
        }
        assertTrue(AppHost.service.getLockManager().isInLockMode());
        assertEquals(RecordingState.RECORDING_AUDIO, AppHost.service.getCaptureManager().getState());
        ((MediaApi) shadowOf(orders).getJavascriptInterface("MwMedia")).stopMediaCapture("ok", "failed");
        AppHost.idle();

        // The SOS action both unlocks and sends the buffered recording as the message's
        // attachment.
        AppHost.app().sendBroadcast(new Intent("android.intent.action.SOS_BUTTON"));
        AppHost.idle();
        assertFalse(AppHost.service.getLockManager().isInLockMode());
        assertTrue(main.getSupportActionBar().isShowing());
        assertTrue(AppHost.waitFor(() -> AppHost.server.messages("session/worker1", "orders").size() == 1, 10));
        JSONObject posted = new JSONObject(AppHost.server.messages("session/worker1", "orders").get(0));
        assertEquals("sos", posted.getString("message"));
        String audio = posted.getJSONArray("attachmentDescriptors").getJSONObject(0).getString("id");
        // The attachment id starts with audio_, and its bytes reached the server.
        assertTrue(audio.startsWith("audio_"));
        assertNotNull(AppHost.server.attachment("session/worker1", "orders", audio));
    }

    /** A logout ends the events the apps registered: the next session's SOS key runs none of them. */
    @Test
    public void sosKeyEventsEndWithTheSession() {
        // Before the logout, the SOS key broadcast calls the page's onSos.
        background.registerEventAction("KEY_SOS", "{}", "APP_CALLBACK", params("callback", "onSos"));
        AppHost.app().sendBroadcast(new Intent("com.sonim.intent.action.SOS_KEY_DOWN"));
        AppHost.idle();
        assertEquals("javascript:onSos()", shadowOf(orders).getLastLoadedUrl());

        // Every page, inspections included, must get onLogout and be answered with
        // logoutCompleted(true) in the loop below.
        AppHost.pageReady(main.getMapAppsWebViews().get("inspections"));
        AppHost.select(main, R.string.menuItemLogout);
        for (WorkflowAppWebView page : main.getMapAppsWebViews().values()) {
            assertTrue(AppHost.waitFor(() -> "javascript:onLogout()".equals(shadowOf(page).getLastLoadedUrl()), 10));
            AppHost.state(page).logoutCompleted(true);
        }
        // The logout is over only when the main screen finishes and the user manager no longer
        // reports logging out.
        assertTrue(AppHost.waitFor(() -> main.isFinishing() && !AppHost.service.getUserManager().loggingOut(), 10));
        WorkflowAppWebView next = AppHost.login("worker1", "secret1", 2).getMapAppsWebViews().get("orders");
        AppHost.pageReady(next);
        AppHost.app().sendBroadcast(new Intent("com.sonim.intent.action.SOS_KEY_DOWN"));
        AppHost.idle();
        // The new page's last URL is still its init call, so no onSos from the old session's event
        // ran.
        assertEquals("javascript:init()", shadowOf(next).getLastLoadedUrl());
    }

    /** An app ends its fall and SOS-key events by their ids; an alarm of a sound the app lacks is refused. */
    @Test
    public void unregisteredEventsStopAndAnAlarmOfNoSuchSoundIsRefused() {
        // Unregistering an event that was never registered must not throw or disturb the
        // registrations that follow.
        background.unregisterEventAction("GPS_SPEED_EXCEEDS", "none registered");
        // An alarm naming a sound resource the app lacks makes registration return null.
        assertNull(background.registerEventAction("KEY_SOS", "{}", "ALARM", params("type", "sound", "resource", "no_such_sound", "duration", "100")));
        String fall = background.registerEventAction("ACCELEROMETER_FALL", params("fall_threshold", "2", "fall_min_time", "10",
                "impact_threshold", "25", "verify_movement_delay", "0", "verify_movement_time", "10",
                "verify_movement_threshold", "12", "rearm_delay", "0"), "APP_CALLBACK", params("callback", "onFall"));
        String sos = background.registerEventAction("KEY_SOS", "{}", "APP_CALLBACK", params("callback", "onSos"));
        // The fall event holds a sensor listener; removing both events must leave none.
        assertFalse(shadowOf(AppHost.app().getSystemService(SensorManager.class)).getListeners().isEmpty());

        background.unregisterEventAction("ACCELEROMETER_FALL", fall);
        background.unregisterEventAction("KEY_SOS", sos);
        assertTrue(shadowOf(AppHost.app().getSystemService(SensorManager.class)).getListeners().isEmpty());
        // With the SOS event removed, the key broadcast leaves the page's last URL at init.
        AppHost.app().sendBroadcast(new Intent("com.sonim.intent.action.SOS_KEY_DOWN"));
        AppHost.idle();
        assertEquals("javascript:init()", shadowOf(orders).getLastLoadedUrl());
    }

    /**
     * Sends one accelerometer reading to every registered listener, stamped with the current
     * nanoTime so the gaps between readings follow the real sleeps.
     */
    private void accelerate(float x, float y, float z) {
        ShadowSensorManager sensors = shadowOf(AppHost.app().getSystemService(SensorManager.class));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build());
    }

    /**
     * Builds ObjectPayload JSON with text inserted as is, so text must not contain quotes or
     * backslashes.
     */
    private static String message(String text) {
        return "{\"@type\":\".ObjectPayload\",\"message\":\"" + text + "\"}";
    }

    /**
     * Pairs the arguments as key, value, key, value into an ordered JSON object, so
     * params("callback", "onSos") gives {"callback":"onSos"}; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static String params(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return new JSONObject(map).toString();
    }
}
