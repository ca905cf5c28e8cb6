/*
 * Drives MwScan from the orders page after worker1's login. Each scan leaves the app as the
 * scanner app's SCAN intent, started for a result. The test plays the scanner's answer through
 * MainActivity's activity result and reads the page's callback back as the last loaded javascript:
 * URL. Three cases run in order on one page: a result, a cancel and no scanner app at all.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 40: MwScan asks the barcode scanner app, played through its activity result, and answers the page. */
@RunWith(RobolectricTestRunner.class)
public class ScanApiTest {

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
    public void scanAnswersThePageWithTheScannersResult() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WorkflowAppWebView page = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(page);
        ScanApi scan = (ScanApi) shadowOf(page).getJavascriptInterface("MwScan");

        // The first argument names the page's callback and the second is handed to the scanner
        // unchanged as SCAN_FORMATS.
        scan.scan("scanned", "QR_CODE");
        // The request is found among MainActivity's started-for-result intents by its action, so
        // it can be answered with a result.
        Intent request = AppHost.startedForResult(main, i -> "com.google.zxing.client.android.SCAN".equals(i.getAction())).intent;
        assertEquals("QR_CODE", request.getStringExtra("SCAN_FORMATS"));
        // The assertion compares the whole string, so the order of the keys orientation, contents
        // and formatName is checked too, and 90 arrives as a JSON number.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PARCEL-7")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE").putExtra("SCAN_RESULT_ORIENTATION", 90));
        // The page is read only after AppHost.idle, so an answer posted back through the main
        // thread has already been loaded.
        AppHost.idle();
        String answer = "javascript:scanned({\"orientation\":90,\"contents\":\"PARCEL-7\",\"formatName\":\"QR_CODE\"})";
        assertEquals(answer, shadowOf(page).getLastLoadedUrl());

        // the worker cancels the scanner: the page gets no result, and no toast shows
        int toasts = ShadowToast.shownToastCount();
        scan.scan("cancelled", "QR_CODE");
        request = AppHost.startedForResult(main, i -> "com.google.zxing.client.android.SCAN".equals(i.getAction())).intent;
        // A cancelled scan carries no data intent, and the page's callback then receives null.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        AppHost.idle();
        assertEquals("javascript:cancelled(null)", shadowOf(page).getLastLoadedUrl());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // This keeps the last loaded URL, so the no-scanner step can show that nothing new reached
        // the page.
        answer = "javascript:cancelled(null)";

        // no scanner app installed: the worker is told, the page gets no answer
        shadowOf(AppHost.app()).checkActivities(true);
        // With checkActivities(true), Robolectric starts only intents that an installed activity
        // resolves, so this SCAN intent fails and the app must handle the missing scanner itself.
        scan.scan("noScanner", "QR_CODE");
        AppHost.idle();
        assertEquals("No barcode scanner app is installed.", ShadowToast.getTextOfLatestToast());
        assertEquals(answer, shadowOf(page).getLastLoadedUrl());
    }
}
