/*
 * Checks the anti-theft lock end to end. A lock ordered through the service's system action
 * manager takes over from the login screen, shows its message and keeps the screen open on a wrong
 * password. After a new service and a new launch through the entry screen, the same lock and
 * message return. Only the right password finishes the lock screen, clears the stored lock and
 * starts the entry screen exactly once.
 */
package com.dralavio.mobileworker.activity.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.activity.EntryPointActivity;
import com.dralavio.mobileworker.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: the service locks the device; the lock survives a restart and only its password lifts it. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    /**
     * Checked on both lock screens, to prove the message as well as the lock outlives the restart.
     */
    private static final String MESSAGE = "Return this device to the office";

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
    public void lockHoldsAcrossARestartUntilItsPasswordIsTyped() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.idle();
        // 4321 is the password the final unlock must type.
        AppHost.service.getSystemActionManager().lock("4321", MESSAGE);
        LockActivity lock = (LockActivity) AppHost.follow(login);
        assertEquals(MESSAGE, ((TextView) lock.findViewById(R.id.textViewLockMessage)).getText().toString());

        // 1234 is not the lock password, so the lock screen must stay open and show the
        // wrong-unlock dialog.
        unlock(lock, "1234");
        assertEquals(AppHost.app().getString(R.string.wrongUnlockPassword),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(lock.isFinishing());

        AppHost.serveService(); // the next launch, with a new service
        Activity entry = Robolectric.buildActivity(EntryPointActivity.class).setup().get();
        AppHost.allowPermissions(entry);
        lock = (LockActivity) AppHost.follow(entry);
        assertEquals(MESSAGE, ((TextView) lock.findViewById(R.id.textViewLockMessage)).getText().toString());

        unlock(lock, "4321");
        assertTrue(lock.isFinishing());
        // The test expects the _lock entry in default shared preferences to be gone after the
        // right password, and the manager no longer to report a recorded lock.
        assertNull(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("_lock", null));
        assertFalse(AppHost.service.getSystemActionManager().isLockRecorded());
        assertEquals(EntryPointActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity()); // one entry screen, not two
    }

    /**
     * Types the password, presses unlock and calls AppHost.idle, so the dialog or finish the click
     * causes is in place for the caller's assertions.
     */
    private static void unlock(LockActivity lock, String password) {
        ((EditText) lock.findViewById(R.id.passwordEditText)).setText(password);
        lock.findViewById(R.id.unlockButton).performClick();
        AppHost.idle();
    }
}
