/*
 * Drives the activation screen, reached from the entry screen, against the stub server. It checks
 * that a code the server refuses brings up the no-match message and sends the code in the token
 * request. It also checks that the refusal starts no further screen and leaves the activate button
 * usable. setUp starts the stub server and serves the service before any screen is built, and
 * tearDown calls AppHost.stop after each test.
 */
package com.dralavio.mobileworker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: a refused activation code shows its message and goes no further. */
@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {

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
    public void refusedCodeShowsNoMatchMessageAndStaysOnActivation() {
        EntryPointActivity entry = Robolectric.buildActivity(EntryPointActivity.class).setup().get();
        AppHost.allowPermissions(entry);
        // The cast holds only if the entry screen, once its permissions are allowed, moves on to
        // the activation screen; otherwise the test fails here with a ClassCastException.
        ActivationActivity activation = (ActivationActivity) AppHost.follow(entry);

        ((EditText) activation.findViewById(R.id.activationCodeEditText)).setText("ABCD-1234");
        activation.findViewById(R.id.activateButton).performClick();

        // The server's answer comes back asynchronously, so the test polls through AppHost.waitFor
        // with a limit of 15 until a dialog exists and is showing.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppHost.app().getString(R.string.activationFailedNoMatch), shadowOf(dialog).getMessage().toString());
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.contains("/getActivationToken?activationCode=ABCD-1234")));
        // A null next started activity means the refused code launched nothing.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(!activation.isFinishing() && activation.findViewById(R.id.activateButton).isEnabled());
    }
}
