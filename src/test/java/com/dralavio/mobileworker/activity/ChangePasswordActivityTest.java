/*
 * Logs worker1 in, goes Settings → Change password, and submits two inputs refused on the screen,
 * a wrong current password, then a valid change. After each step it checks the answer dialog and
 * the password the stub server holds. submit fills the three fields, confirms the Yes prompt and
 * returns the latest dialog's message. awaitDialog waits for answers that arrive from the server
 * after the click. A second test destroys the screen with unbindService set to throw.
 */
package com.dralavio.mobileworker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: Settings → Change password, against the stub server's password store. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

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
    public void changesThePasswordOnTheServerAndRefusesBadInput() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        AppHost.select(main, R.string.menuItemSettings);
        SettingsActivity settings = (SettingsActivity) AppHost.follow(main);
        // Calling performClick with the preference screen simulates a tap on the preference; the
        // screen it starts is then picked up by AppHost.follow.
        settings.findPreference(SettingsActivity.CHANGE_PASSWORD_BUTTON).performClick(settings.getPreferenceScreen());
        ChangePasswordActivity screen = (ChangePasswordActivity) AppHost.follow(settings);

        // Both refusals come back right after the taps with only idle and no waiting, and the
        // server password is still secret1 afterwards.
        assertEquals(text(R.string.changePasswordCannotBeBlank), submit(screen, "secret1", "", ""));
        assertEquals(text(R.string.changePasswordConfirmInvalidMessage), submit(screen, "secret1", "new1", "new2"));
        assertEquals("secret1", AppHost.server.password("worker1"));

        // The wrong-password refusal comes from the server asynchronously, so submit's immediate
        // return is ignored here and awaitDialog waits for the server's text instead.
        submit(screen, "wrong", "new1", "new1");
        assertEquals("Current password is incorrect", shadowOf(awaitDialog()).getMessage().toString());
        assertEquals("secret1", AppHost.server.password("worker1"));

        submit(screen, "secret1", "new1", "new1");
        AlertDialog done = awaitDialog();
        assertEquals(text(R.string.changePasswordSuccessMessage), shadowOf(done).getMessage().toString());
        assertEquals("new1", AppHost.server.password("worker1"));
        // No request the stub server recorded contains either password text.
        assertTrue(AppHost.server.requests().stream().noneMatch(r -> r.contains("secret1") || r.contains("new1")));
        // Tapping OK on the success dialog is what finishes the screen, checked after idle.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingWithoutARegisteredServiceDoesNotCrash() {
        // The screen is built without a logged-in worker, straight from Robolectric.
        ActivityController<ChangePasswordActivity> screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
        // Set after setup, so only the teardown below meets the throwing unbind; the test passes
        // only if destroy completes.
        shadowOf(AppHost.app()).setUnbindServiceShouldThrowIllegalArgument(true); // as Android, for a connection never bound
        screen.pause().stop().destroy();
        assertTrue(screen.get().isDestroyed());
    }

    /** Types the three fields, taps the button and Yes; returns the text of the dialog then shown. */
    private static String submit(ChangePasswordActivity screen, String current, String next, String confirm) {
        // Resetting first means getLatestAlertDialog below can only return dialogs shown by this
        // submission.
        ShadowAlertDialog.reset();
        ((EditText) screen.findViewById(R.id.currentPasswordEditText)).setText(current);
        ((EditText) screen.findViewById(R.id.newPasswordEditText)).setText(next);
        ((EditText) screen.findViewById(R.id.confirmPasswordEditText)).setText(confirm);
        screen.findViewById(R.id.changePasswordButton).performClick();
        AppHost.idle();
        AlertDialog confirmDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.changePasswordConfirmMessage), shadowOf(confirmDialog).getMessage().toString());
        confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // When the answer comes from the server it may not be shown yet; those callers ignore this
        // value and use awaitDialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    private static AlertDialog awaitDialog() {
        // ProgressDialog extends AlertDialog, so without the exclusion a showing progress
        // indicator would end the wait before the answer arrives.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
