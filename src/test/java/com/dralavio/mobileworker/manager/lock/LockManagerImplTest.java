/*
 * Drives lock mode from start to finish through a workflow page's MwLock JavaScript object. A
 * fresh host is started and its service served before the test, and stopped after it. The test
 * logs in, marks the orders page ready, and then calls lock and unlock. After each call it checks
 * the activity's action bar, the latest dialog and what the service registered with the telephony
 * manager.
 */
package com.dralavio.mobileworker.manager.lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.view.WorkflowAppWebView;
import com.dralavio.mobileworker.view.api.LockApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Jobs 25 (kiosk lock mode) and 48 (MwLock): a workflow app's MwLock object enters and leaves the kiosk lock mode after a real login. */
@RunWith(RobolectricTestRunner.class)
public class LockManagerImplTest {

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
    public void lockModeHidesTheActionBarAndWatchesCallsUntilUnlocked() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WorkflowAppWebView orders = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(orders);
        // The object is looked up on the WebView's shadow under the name the page's script uses,
        // so these calls go through the same interface a page would call.
        LockApi lock = (LockApi) shadowOf(orders).getJavascriptInterface("MwLock");
        ShadowTelephonyManager telephony = shadowOf(AppHost.service.getSystemService(TelephonyManager.class));

        lock.lock();
        // Idling lets the work that lock started run before the state is checked; the same holds
        // for unlock below.
        AppHost.idle();
        assertTrue(lock.isLocked());
        assertFalse(main.getSupportActionBar().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(telephony.getListener() instanceof MWPhoneStateListener);
        // While locked, the listener is told about call-state changes only.
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, telephony.getEventFlags());

        lock.unlock();
        AppHost.idle();
        assertFalse(lock.isLocked());
        assertTrue(main.getSupportActionBar().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After unlock, only the event flags are checked: LISTEN_NONE is how the telephony shadow
        // records that no events reach the listener any more.
        assertEquals(PhoneStateListener.LISTEN_NONE, telephony.getEventFlags());
    }
}
