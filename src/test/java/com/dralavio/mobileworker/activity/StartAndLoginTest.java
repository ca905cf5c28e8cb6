/*
 * Drives the launch and login screens under Robolectric against the fake back end that AppHost
 * provides, started before each test and stopped after it. Each test builds an activity through
 * its whole lifecycle and plays the system's or the user's answer. It then checks the dialog,
 * started screen, bound service connections or server state that follow. The launch tests cover
 * permissions granted and background location refused. The login tests fill the two fields and
 * press the button through type, waiting for asynchronous answers with AppHost.waitFor and a limit
 * of 10.
 */
package com.dralavio.mobileworker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 and 3: the launch up to the activation screen, and logging in at the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    /**
     * Runs before every test, so each test starts from a new host and a served service; tearDown
     * stops the host so nothing carries over into the next test.
     */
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
    public void launchAsksPermissionsBindsServiceAndShowsActivation() {
        // setup() takes the activity through create, start and resume, so the entry screen has
        // already made its permission request on this line.
        Activity entry = Robolectric.buildActivity(EntryPointActivity.class).setup().get();
        // Answers the pending permission request; the next assertion checks that background
        // location ended up granted.
        AppHost.allowPermissions(entry);

        assertEquals(PackageManager.PERMISSION_GRANTED,
                entry.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        // A bound connection shows the service was bound once the permissions were in place.
        assertTrue(shadowOf(AppHost.app()).getBoundServiceConnections().size() > 0);
        // The entry screen must finish and hand over to the activation screen rather than stay
        // open underneath it.
        Activity screen = AppHost.follow(entry);
        assertTrue(entry.isFinishing());
        assertTrue(screen instanceof ActivationActivity);
    }

    @Test
    public void deniedBackgroundLocationEndsOnTheMissingPermissionsDialog() {
        // Every permission but background location is granted up front, so the single DENIED
        // result below answers the one request left.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity entry = Robolectric.buildActivity(EntryPointActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(entry).getLastRequestedPermission();
        // Robolectric records the permission request as a started activity; returning it with the
        // requested names and one DENIED code plays the user refusing the system dialog.
        shadowOf(entry).receiveResult(shadowOf(entry).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        AppHost.idle();

        // The same request object still being the last means the app did not ask again after the
        // refusal; instead it shows the missing-permissions dialog and binds no service.
        assertSame(request, shadowOf(entry).getLastRequestedPermission());
        assertEquals("Missing required permissions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(shadowOf(AppHost.app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void goodLoginOpensMainScreenAndWrongPasswordShowsItsDialog() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.idle();

        type(login, "worker1", "wrong");
        // ProgressDialog is a subclass of AlertDialog, so the wait skips the progress dialog and
        // ends only when the error dialog follows it.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppHost.app().getString(R.string.wrongLoginMessage),
                shadowOf(dialog).getMessage().toString());
        // A failed login starts no activity.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        dialog.dismiss();

        type(login, "worker1", "secret1");
        assertTrue(AppHost.waitFor(() -> login.isFinishing(), 10));
        // The fake server holds a session for the user only after the right password.
        assertNotNull(AppHost.server.sessionId("worker1"));
        // the password travels in the request body, never in a URL
        assertTrue(AppHost.server.requests().stream().noneMatch(r -> r.contains("secret1") || r.contains("wrong")));
        // A good login finishes the login screen and opens the main screen.
        assertTrue(AppHost.follow(login) instanceof MainActivity);
    }

    @Test
    public void aPauseDuringLoginStillLetsTheAnswerCloseTheProgressDialog() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        AppHost.idle();
        type(controller.get(), "worker1", "wrong");
        // Captured before the pause, so the last assertion checks the dialog shown for this very
        // request.
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.pause().resume(); // the screen goes off and on while the request runs
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10));
        // The progress dialog from before onPause and onResume must still be closed when the
        // answer arrives.
        assertFalse(progress.isShowing());
    }

    /**
     * Fills both fields and clicks login; the caller waits for whatever network work the click
     * starts.
     */
    private static void type(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }
}
