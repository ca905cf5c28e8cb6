package com.dralavio.mobileworker;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.dralavio.mobileworker.activity.LoginActivity;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.service.ServiceIntentRegister;
import com.dralavio.mobileworker.view.WorkflowAppWebView;
import com.dralavio.mobileworker.view.api.WorkflowAppStateApi;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * The host's part in the tests: Android, played by Robolectric, and the portal, played by the stub
 * server. It starts the service when the app binds it, grants permissions as a user tapping Allow,
 * and runs the main looper while the app's threads work.
 */
public final class AppHost {

    public static StubServer server;
    public static MobileWorkerService service;

    private AppHost() {}

    /** Clears the app's static state left by an earlier test and points the app at a fresh stub server. */
    public static void start() throws Exception {
        start(0);
    }

    public static void start(int port) throws Exception {
        ServiceIntentRegister.unRegisterMobileWorkerServiceIntent();
        Field activities = ActivityRegister.class.getDeclaredField("activities");
        activities.setAccessible(true);
        ((Map<?, ?>) activities.get(null)).clear();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app());
        server = StubServer.start(port);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("server_url", server.baseUrl())
                .putString("activation_url", server.baseUrl())
                .commit();
        service = null;
    }

    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service as Android does for BIND_AUTO_CREATE, so that bindService connects to it. */
    public static MobileWorkerService serveService() {
        Intent intent = new Intent(app(), MobileWorkerService.class);
        service = Robolectric.buildService(MobileWorkerService.class, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MobileWorkerService.class), service.onBind(intent));
        return service;
    }

    /** Accepts the explanation dialog and grants each permission prompt, as a user tapping OK and Allow. */
    public static void allowPermissions(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        for (int round = 0; round < 5; round++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request == null || request == answered) continue;
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            answered = request;
            shadow.getNextStartedActivity(); // the system's permission screen
            try { // the answer ends the request in flight, as Android's result dispatch does
                Field inFlight = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
                inFlight.setAccessible(true);
                inFlight.setBoolean(activity, false);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        idle();
    }

    /**
     * Opens the screens the app starts, as Android does, until one starts no other; returns the
     * last one.
     */
    public static Activity follow(Activity activity) {
        for (int i = 0; i < 10; i++) {
            idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) return activity;
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return activity;
    }

    /** Types the credentials on the login screen, taps Login and opens the main screen once it lists the apps. */
    public static MainActivity login(String user, String password, int apps) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.idle();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(AppHost.waitFor(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null, 10));
        MainActivity main = (MainActivity) AppHost.follow(login);
        assertTrue(AppHost.waitFor(() -> main.getMapAppsWebViews().size() == apps && ((android.widget.ListView) main.findViewById(R.id.listViewApps)).getCount() == apps, 10));
        return main;
    }

    public static WorkflowAppStateApi state(WorkflowAppWebView page) {
        return (WorkflowAppStateApi) shadowOf(page).getJavascriptInterface("MwWaState");
    }

    /** The page loads and reports its init done, as its script would. */
    public static void pageReady(WorkflowAppWebView page) {
        state(page).pageLoaded();
        state(page).initCompleted(true);
        AppHost.idle();
    }

    public static void select(Activity main, int titleId) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(main.getString(titleId))) {
                main.onOptionsItemSelected(menu.getItem(i));
                AppHost.idle();
                return;
            }
        }
        fail("no menu item " + main.getString(titleId));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    /**
     * Stores a message in the stub server as the portal's side would, POSTed to
     * /mobile/{scope}/comms/{appId}; returns the id the store gave it.
     */
    public static String post(String scope, String appId, String json) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                server.baseUrl() + "/mobile/" + scope + "/comms/" + appId).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String stored = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"id\":\"([^\"]+)\"").matcher(stored);
        assertTrue(stored, m.find());
        return m.group(1);
    }

    /** FCM delivers a data push to the app's messaging service, created as Android does. */
    public static void push(String appId, String messageId, String mode) {
        com.dralavio.mobileworker.gcm.MwFirebaseMessagingService fcm =
                Robolectric.buildService(com.dralavio.mobileworker.gcm.MwFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("appId", appId).addData("messageId", messageId).addData("mode", mode).build());
        idle();
    }

    /**
     * Waits until the activity started last for a result matches, and takes it. Robolectric lists
     * plain starts there too (newest last), so an earlier start must not be taken for it.
     */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity, java.util.function.Predicate<Intent> match) {
        assertTrue(waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            return next != null && match.test(next.intent);
        }, 10));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Forgets the roots androidx's FileProvider caches for the whole process: each Robolectric test
     * has its own external files folder, and a cached root from an earlier test would not hold it.
     */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The texts of the visible text views under a view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) texts.add(text.getText().toString());
            else if (text.getHint() != null) texts.add("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(visibleTexts(group.getChildAt(i)));
        }
        return texts;
    }
}
