/*
 * Checks MwUserInterface from the orders page after worker1's login. Toasts, alerts, a beep and
 * clearing notifications return at once and are checked through Robolectric's shadows. The
 * blocking dialogs wait for the worker's answer, so the test calls them on a separate bridge
 * thread, clicks the dialog on the test thread and then reads the answer from the Future. The
 * second test covers a cancelled prompt and a progress dialog that is dismissed right after it is
 * shown.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Job 43: MwUserInterface shows notices and dialogs to the worker and hands the page the answers. */
@RunWith(RobolectricTestRunner.class)
public class UserInterfaceApiTest {

    /**
     * A blocking dialog call waits until the worker answers, so it has to run off the test thread
     * that then clicks the dialog.
     */
    private final ExecutorService bridge = Executors.newSingleThreadExecutor(); // the page's JavaScript bridge thread

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.serveService();
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts a bridge call still waiting on a dialog, so a failed test does
        // not leave the thread blocked.
        bridge.shutdownNow();
        AppHost.stop();
    }

    @Test
    public void noticesAndBlockingDialogsReachTheWorkerAndAnswerThePage() throws Exception {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WorkflowAppWebView page = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(page);
        UserInterfaceApi ui = (UserInterfaceApi) shadowOf(page).getJavascriptInterface("MwUserInterface");

        ui.displayToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        ui.displayAlert("Sent", "Sent to the office");
        assertEquals("Sent to the office", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ui.beep();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted directly so that clearAllNotifications has something to remove.
        notifications.notify(5, new Notification());
        ui.clearAllNotifications();
        assertEquals(0, shadowOf(notifications).size());

        // The Future completes only after the click, and its value is the button's answer:
        // positive gives true.
        Future<Boolean> yes = bridge.submit(() -> ui.displayBlockingYesNo("Order", "Close it?"));
        click(dialogTitled("Order"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(yes.get(5, TimeUnit.SECONDS));
        Future<Boolean> confirmed = bridge.submit(() -> ui.displayBlockingConfirm("Delete", "Delete the draft?"));
        // For the confirm dialog the negative button answers false.
        click(dialogTitled("Delete"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(confirmed.get(5, TimeUnit.SECONDS));
        // The options arrive as a JSON array string, and clicking item 1 answers its text,
        // "Refused".
        Future<String> option = bridge.submit(() -> ui.displayBlockingOptions("Reason", "[\"Absent\",\"Refused\"]"));
        shadowOf(dialogTitled("Reason")).clickOnItem(1);
        assertEquals("Refused", option.get(5, TimeUnit.SECONDS));
        Future<String> typed = bridge.submit(() -> ui.displayBlockingPromptText("Name"));
        AlertDialog prompt = dialogTitled("Name");
        ((EditText) shadowOf(prompt).getView()).setText("Ann Lee");
        // The prompt answers whatever text its EditText holds when the positive button is clicked.
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ann Lee", typed.get(5, TimeUnit.SECONDS));

        // The get waits only for displayProgressDialog to return; dialogTitled then waits for the
        // dialog itself to show.
        bridge.submit(() -> ui.displayProgressDialog("Please wait", "Sending")).get(5, TimeUnit.SECONDS);
        ProgressDialog progress = (ProgressDialog) dialogTitled("Please wait");
        // Dismissing also runs on the bridge thread, and AppHost.idle lets the dismissal reach the
        // UI thread before isShowing is read.
        bridge.submit(ui::dismissProgressDialog).get(5, TimeUnit.SECONDS);
        AppHost.idle();
        assertFalse(progress.isShowing());

        // The string is passed on as the data URI of an ACTION_VIEW intent.
        ui.actionView("tel:+441234567");
        Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:+441234567", view.getDataString());
    }

    @Test
    public void cancelledPromptAnswersEmptyAndAnAtOnceDismissedProgressCloses() throws Exception {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WorkflowAppWebView page = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(page);
        UserInterfaceApi ui = (UserInterfaceApi) shadowOf(page).getJavascriptInterface("MwUserInterface");

        // The prompt is cancelled instead of answered through a button.
        Future<String> typed = bridge.submit(() -> ui.displayBlockingPromptText("Name"));
        dialogTitled("Name").cancel(); // back or a tap outside
        AppHost.idle();
        // A cancelled prompt answers the empty string, not null.
        assertEquals("", typed.get(5, TimeUnit.SECONDS));

        // Show and dismiss are issued back to back on the bridge thread, so the dismissal can
        // arrive before the dialog has finished showing; the latest dialog must still end up
        // closed.
        bridge.submit(() -> {
            ui.displayProgressDialog("Please wait", "Sending");
            ui.dismissProgressDialog();
        }).get(5, TimeUnit.SECONDS);
        AppHost.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The clicked button reaches its listener only through the UI thread's queue, so AppHost.idle
     * follows each click.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle(); // the dialog hands the click to its listener through the UI thread's queue
    }

    /** Waits for the dialog with this title, shown on the UI thread for the blocked bridge thread. */
    private static AlertDialog dialogTitled(String title) {
        // Polls for up to ten seconds until the latest dialog is a showing AlertDialog with this
        // title; contentEquals compares the title as a CharSequence.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()), 10));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
