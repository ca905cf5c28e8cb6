/*
 * Checks MwWaState from the orders and inspections pages after worker1's login. The first test
 * stores and clears state properties and shows an init message in the app list. It then switches
 * to an enabled app with data and is refused by a disabled one, and reads the stored state back
 * through a freshly initialized WorkflowAppManagerImpl. The second test disables a page while it
 * is still loading and lets the load timeout pass. It checks that the disabled state stays, that
 * the timer threads end and that after logout no switch succeeds.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.manager.workflowapp.WorkflowAppManagerImpl;
import com.dralavio.mobileworker.manager.workflowapp.WorkflowAppStatus;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 38: MwWaState, as the orders and inspections pages call it after worker1's login. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowAppStateApiTest {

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
    public void pageKeepsItsStateDescribesItselfAndSwitchesToAnEnabledApp() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WorkflowAppWebView orders = main.getMapAppsWebViews().get("orders");
        WorkflowAppWebView inspections = main.getMapAppsWebViews().get("inspections");
        WorkflowAppStateApi state = AppHost.state(orders);
        // The page reports that it has loaded, then completes its init with success and a message
        // that appears in the app list.
        state.pageLoaded();
        state.initCompleted(true, "3 open orders");
        // Inspections has to be ready to be a target of the switch below.
        AppHost.pageReady(inspections);

        state.setStateProperty("draft", "order 7");
        state.setStateProperty("scroll", "120");
        // Clearing removes the key altogether, so the JSON of the properties holds only draft.
        state.clearStateProperty("scroll");
        assertEquals("order 7", state.getStateProperty("draft"));
        assertEquals("{\"draft\":\"order 7\"}", state.getStateProperties());
        assertTrue(AppHost.visibleTexts(main.findViewById(R.id.listViewApps)).contains("3 open orders"));

        // The data is passed as a JSON string, and the call answers true when the switch is made.
        assertTrue(state.switchToWorkflowApp("inspections", "{\"order\":7}"));
        AppHost.idle();
        assertEquals(View.VISIBLE, inspections.getVisibility());
        assertEquals(View.GONE, orders.getVisibility());
        // The target page's onSwitch receives the source app's id and the data as an escaped
        // string, not as an object.
        assertEquals("javascript:onSwitch(\"orders\", \"{\\\"order\\\":7}\")", shadowOf(inspections).getLastLoadedUrl());

        AppHost.state(inspections).disableSelf();
        // A disabled target refuses the switch, and the call answers false.
        assertFalse(state.switchToWorkflowApp("inspections"));

        // the state outlives the service: a restarted manager reads it back from storage
        WorkflowAppManagerImpl restarted = new WorkflowAppManagerImpl();
        restarted.initialize(AppHost.service);
        // The first status listed is orders, the app whose state was stored above.
        WorkflowAppStatus kept = restarted.listWorkflowAppsStatus().get(0);
        assertEquals("orders", kept.getWorkflowApp().getId());
        assertEquals("order 7", kept.getSavedStateProperty("draft"));
    }

    /** A page disabled while loading stays so past the load timeout, whose threads then end; after the logout it switches to no app. */
    @Test
    public void aPageDisabledWhileLoadingStaysDisabledAndSwitchesToNoAppOnceLoggedOut() {
        // Counts the threads named background-thread that already exist, so the test can later
        // check that the load timers' threads have ended.
        long timers = loadTimers();
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WorkflowAppStateApi orders = AppHost.state(main.getMapAppsWebViews().get("orders"));
        orders.disableSelf();
        WorkflowAppStatus inspections = main.getMapAppsWebViews().get("inspections").getWorkflowAppStatus();
        // Moves the main looper's clock 30 seconds ahead, past the load timeout, without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // config.properties' load timeout
        // Inspections never reported ready, so its load times out and fails, and the timer threads
        // fall back to the count taken before login.
        assertTrue(AppHost.waitFor(() -> inspections.getState() == WorkflowAppStatus.WorkflowAppState.FAILED_TO_LOAD && loadTimers() <= timers, 10));
        // The timeout leaves the disabled page DISABLED instead of turning it into FAILED_TO_LOAD.
        assertEquals(WorkflowAppStatus.WorkflowAppState.DISABLED, main.getMapAppsWebViews().get("orders").getWorkflowAppStatus().getState());

        AppHost.select(main, R.string.menuItemLogout);
        // The logout is waited for until the activity is finishing and the user manager has
        // finished logging out.
        assertTrue(AppHost.waitFor(() -> main.isFinishing() && !AppHost.service.getUserManager().loggingOut(), 10));
        // After logout the page switches to no app, even to one that was enabled.
        assertFalse(orders.switchToWorkflowApp("inspections"));
    }

    private static long loadTimers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("background-thread")).count();
    }
}
