/*
 * Logs worker1 in through AppHost.login and checks the app list, the URL each app's web view
 * loads, the camera grant by origin, logout and switching worker. AppHost.pageReady and
 * AppHost.state play the part of each page's script. Pages are marked ready, and they answer the
 * app's javascript:onLogout() with logoutCompleted(true). Logout and worker switching wait on
 * those answers before going on. listed reads app names from the list adapter, and answerLogout
 * answers each page in turn.
 */
package com.dralavio.mobileworker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.common.model.Worker;
import com.dralavio.mobileworker.manager.workflowapp.WorkflowAppStatus;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Jobs 4 (main screen), 5 (logout) and 6 (change worker), from a real login on the login screen
 * against the stub server. The tests play each app's page through the MwWaState object it registers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
    public void loginListsTheAppsAndLoadsTheirPages() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        // The list order follows what the stub server returns for worker1.
        assertEquals(List.of("Orders", "Inspections"), listed(main));
        WorkflowAppWebView orders = main.getMapAppsWebViews().get("orders");
        assertEquals(AppHost.server.baseUrl() + "/www/orders.html", shadowOf(orders).getLastLoadedUrl());
        assertEquals(AppHost.server.baseUrl() + "/www/inspections.html",
                shadowOf(main.getMapAppsWebViews().get("inspections")).getLastLoadedUrl());

        // Once the page reports ready, the app loads javascript:init() into it.
        AppHost.pageReady(orders);
        assertEquals("javascript:init()", shadowOf(orders).getLastLoadedUrl());
        ListView list = main.findViewById(R.id.listViewApps);
        // Tapping the first item shows that app's page and hides the list.
        list.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, orders.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void onlyThePortalsPagesGetTheCamera() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WebChromeClient chrome = shadowOf(main.getMapAppsWebViews().get("orders")).getWebChromeClient();
        // An origin under the stub server's base URL is granted; another origin is denied.
        assertTrue(askCamera(chrome, AppHost.server.baseUrl() + "/"));
        assertFalse(askCamera(chrome, "https://ads.example.com/"));
    }

    /** A page in the web view asks for the camera; true when granted, false when denied. */
    private static boolean askCamera(WebChromeClient chrome, String origin) {
        // A one-element array lets the anonymous request record the answer. If neither grant nor
        // deny is called it stays null, and unboxing at the return throws, failing the test.
        Boolean[] granted = new Boolean[1];
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = true; }
            public void deny() { granted[0] = false; }
        });
        return granted[0];
    }

    @Test
    public void logoutFromTheMenuReturnsToLogin() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        // The pages are copied before the menu action because, after a worker switch, the map
        // holds only the new worker's apps, while every old page must still answer onLogout.
        List<WorkflowAppWebView> pages = new ArrayList<>(main.getMapAppsWebViews().values());
        pages.forEach(AppHost::pageReady);
        // Read before logout, because the logout request checked below carries this id in its
        // path.
        String sessionId = AppHost.server.sessionId("worker1");

        AppHost.select(main, R.string.menuItemLogout);
        answerLogout(pages);

        // Logout waits on the pages' answers and the server, so finishing is polled rather than
        // asserted at once.
        assertTrue(AppHost.waitFor(() -> main.isFinishing(), 10));
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppHost.server.requests().contains("GET /mobile/session/" + sessionId + "/logout"));
    }

    @Test
    public void changeWorkerLogsInTheChosenWorker() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        List<WorkflowAppWebView> pages = new ArrayList<>(main.getMapAppsWebViews().values());
        pages.forEach(AppHost::pageReady);

        AppHost.select(main, R.string.menuItemChangeWorker);
        // Change worker starts the selection screen for a result. The test builds that screen from
        // the captured intent and later hands its result back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        WorkerSelectionActivity selection = Robolectric.buildActivity(WorkerSelectionActivity.class, started.intent).setup().get();
        ListView workers = selection.findViewById(R.id.list_view_workers);
        // The worker list is filled asynchronously from the server; three workers are expected.
        assertTrue(AppHost.waitFor(() -> workers.getAdapter().getCount() == 3, 10));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) ids.add(((Worker) workers.getAdapter().getItem(i)).getWorkerId());
        assertEquals(List.of("worker1", "worker2", "worker3"), ids);

        // Position 2 is worker3, per the ids checked above.
        workers.performItemClick(null, 2, 2);
        shadowOf(main).receiveResult(started.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        // The switch logs the current worker out first, so the old pages must answer onLogout
        // before worker3's login goes ahead.
        answerLogout(pages);

        assertTrue(AppHost.waitFor(() -> AppHost.server.sessionId("worker3") != null, 10));
        // worker3 has only the inspections app, so both the list and the web view map must shrink
        // to it.
        assertTrue(AppHost.waitFor(() -> listed(main).equals(List.of("Inspections"))
                && main.getMapAppsWebViews().keySet().equals(Set.of("inspections")), 10));
    }

    private static List<String> listed(MainActivity main) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = ((ListView) main.findViewById(R.id.listViewApps)).getAdapter();
        // A null adapter yields an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((WorkflowAppStatus) adapter.getItem(i)).getWorkflowApp().getName());
        }
        return names;
    }

    /** Each page answers the app's onLogout() call with logoutCompleted(true). */
    private static void answerLogout(List<WorkflowAppWebView> pages) {
        for (WorkflowAppWebView page : pages) {
            // Waits until this page's last loaded URL is the logout call, then answers it, page by
            // page in list order.
            assertTrue(AppHost.waitFor(() -> "javascript:onLogout()".equals(shadowOf(page).getLastLoadedUrl()), 10));
            AppHost.state(page).logoutCompleted(true);
        }
    }
}

