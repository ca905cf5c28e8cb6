/*
 * Covers three tests. The first logs in and registers fall and SOS event actions and one queued
 * message through the orders page's JavaScript interfaces. It then unlocks expert mode with the
 * password prompt and uses the check-queue, simulate, clear-queue and force-logout tools against
 * the service and stub server. The second, from the login screen, picks a paired Bluetooth printer
 * via DeviceListActivity and checks its stored name and address. Its reset must then clear the
 * preferences, finish both screens and stop the service. The third uses expert tools with nothing
 * bound and destroys the screen.
 */
package com.dralavio.mobileworker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.view.WorkflowAppWebView;
import com.dralavio.mobileworker.view.api.BackgroundServiceApi;
import com.dralavio.mobileworker.view.api.CommsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

/** Job 8: the settings screen from the main and login screens, its expert tools, printer choice and reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The fall event's parameters, each given as a string value; registration must accept them (a
     * non-null result) so the man-down simulation has an action to run.
     */
    private static final String FALL = "{\"fall_threshold\":\"0.5\",\"fall_min_time\":\"100\",\"impact_threshold\":\"2.5\","
            + "\"verify_movement_delay\":\"1000\",\"verify_movement_time\":\"2000\",\"verify_movement_threshold\":\"0.3\",\"rearm_delay\":\"5000\"}";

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
    public void expertToolsCheckAndClearTheQueueSimulateAlertsAndLogOut() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WorkflowAppWebView orders = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(orders);
        BackgroundServiceApi events = (BackgroundServiceApi) shadowOf(orders).getJavascriptInterface("MwBackgroundService");
        // Each action is SEND_PAYLOAD with a payload from send, so the simulations below produce
        // server messages carrying "man down" and "sos".
        assertNotNull(events.registerEventAction("ACCELEROMETER_FALL", FALL, "SEND_PAYLOAD", send("man down")));
        assertNotNull(events.registerEventAction("KEY_SOS", "{}", "SEND_PAYLOAD", send("sos")));
        CommsApi comms = (CommsApi) shadowOf(orders).getJavascriptInterface("MwComms");
        // The 600000 lifetime given here is what the queue dump must show below.
        comms.sendMessageAndRetry("{\"@type\":\".ObjectPayload\",\"message\":{\"order\":7}}", "ok", "ko", 5, 600000, true, "SESSION", true); // wifi only: stays queued
        // Queueing happens asynchronously, so the size is polled until the message is counted.
        assertTrue(AppHost.waitFor(() -> AppHost.service.getCommsManager().getQueueSize("orders") == 1, 10));

        AppHost.select(main, R.string.menuItemSettings);
        SettingsActivity settings = (SettingsActivity) AppHost.follow(main);
        chooseExpertMode(settings);
        // A wrong password shows the invalid message and adds no expert preferences.
        answerPrompt("sitsi");
        assertEquals("Invalid password !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(settings.findPreference(SettingsActivity.SERVER_URL));
        chooseExpertMode(settings);
        // The accepted password adds the activation URL, server URL and web app debug preferences.
        answerPrompt("sitsit");
        for (String key : new String[] {SettingsActivity.ACTIVATION_URL, SettingsActivity.SERVER_URL, SettingsActivity.WA_DEBUG_ENABLED}) {
            assertNotNull(key, settings.findPreference(key));
        }

        click(settings, SettingsActivity.CHECK_QUEUE_BUTTON);
        String queue = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The dump lists each app's queue under a ---name--- header, with lifetime and payload
        // lines.
        assertTrue(queue, queue.startsWith("---orders---\n") && queue.contains("Max lifetime:600000\nPayload: {\"message\":{\"order\":7"));

        click(settings, SettingsActivity.SIMULATE_MAN_DOWN_BUTTON);
        click(settings, SettingsActivity.SIMULATE_SOS_BUTTON);
        // Both simulated events must reach the stub server as messages for worker1's session and
        // the orders app.
        assertTrue(AppHost.waitFor(() -> AppHost.server.messages("session/worker1", "orders").size() == 2, 10));
        String sent = AppHost.server.messages("session/worker1", "orders").toString();
        assertTrue(sent, sent.contains("{\"alert\":\"man down\"}") && sent.contains("{\"alert\":\"sos\"}"));

        click(settings, SettingsActivity.CLEAR_QUEUE_BUTTON);
        // Asserted right after the click without waiting, so clearing must be done by the time
        // idle returns.
        assertEquals(0, AppHost.service.getCommsManager().getQueueSize("orders"));

        click(settings, SettingsActivity.FORCE_LOGOUT_BUTTON);
        assertTrue(AppHost.waitFor(() -> !AppHost.service.getUserManager().isLoggedIn(), 10));
        // Force logout ends the session in the app without sending a logout request to the server.
        assertFalse(AppHost.server.requests().toString().contains("/logout"));
        assertTrue(AppHost.waitFor(main::isFinishing, 10)); // the main screen gives way to the login screen
        assertEquals(LoginActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void printerChoiceIsStoredAndResetClearsTheSettings() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException unless the address is in valid
        // colon-separated hex form.
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer A");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.idle();
        AppHost.select(login, R.string.menuItemSettings);
        SettingsActivity settings = (SettingsActivity) AppHost.follow(login);
        assertNull(settings.findPreference(SettingsActivity.CHANGE_PASSWORD_BUTTON)); // nobody logged in

        click(settings, "printerButton");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, picker.intent).setup().get();
        ListView devices = list.findViewById(R.id.paired_devices);
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        // Robolectric does not pass results between separately built activities, so the picker's
        // result is handed back by hand.
        shadowOf(settings).receiveResult(picker.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        assertEquals("Printer A", prefs.getString("printer_name", null));
        assertEquals("00:11:22:33:44:55", prefs.getString("printer_address", null));
        assertEquals("Printer A", settings.findPreference("printerButton").getSummary());

        click(settings, SettingsActivity.RESET_BUTTON);
        // After the password, a further confirmation dialog must be accepted before the reset
        // runs.
        answerPrompt(SettingsActivity.RESET_PASSWORD);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(settings.isFinishing());
        // Every preference is gone, the printer entries stored above included.
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(login.isFinishing());
        // isStoppedBySelf is true only when the service called stopSelf.
        assertTrue(shadowOf(AppHost.service).isStoppedBySelf());
    }

    @Test
    public void withoutTheServiceExpertToolsAndClosingDoNotCrash() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get(); // no service intent registered: nothing is bound
        // Expert mode unlocks with the same password even with no service bound.
        chooseExpertMode(settings);
        answerPrompt("sitsit");
        // Both tools would reach the service; the test passes as long as neither throws without
        // one.
        click(settings, SettingsActivity.FORCE_LOGOUT_BUTTON);
        click(settings, SettingsActivity.CLEAR_QUEUE_BUTTON);
        shadowOf(AppHost.app()).setUnbindServiceShouldThrowIllegalArgument(true); // as Android, for a connection never bound
        controller.pause().stop().destroy();
        assertTrue(settings.isDestroyed());
    }

    private static String send(String text) {
        // Builds JSON whose "message" field is itself a JSON string, with its quotes escaped,
        // holding an .ObjectPayload whose message is {"alert": text}; that inner object is what
        // the check on sent messages looks for.
        return "{\"message\":\"{\\\"@type\\\":\\\".ObjectPayload\\\",\\\"message\\\":{\\\"alert\\\":\\\"" + text + "\\\"}}\"}";
    }

    private static void chooseExpertMode(Activity settings) {
        // RoboMenu lets the test inflate the options menu and pick the item by its title without
        // showing it.
        RoboMenu menu = new RoboMenu(settings);
        settings.onCreateOptionsMenu(menu);
        settings.onOptionsItemSelected(menu.findMenuItem("Expert mode"));
        AppHost.idle();
    }

    /** Types into the password prompt on show and taps Ok. */
    private static void answerPrompt(String password) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static void click(SettingsActivity settings, String key) {
        // Idling afterwards runs any work the click posted to the main looper before the caller
        // checks its effects.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        AppHost.idle();
    }
}
