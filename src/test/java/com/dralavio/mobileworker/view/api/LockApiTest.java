package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 48: MwLock, as the orders page calls it after worker1's login. */
@RunWith(RobolectricTestRunner.class)
public class LockApiTest {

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
    public void pageLocksTheScreenIntoKioskModeAndUnlocksIt() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        LockApi lock = (LockApi) shadowOf(main.getMapAppsWebViews().get("orders")).getJavascriptInterface("MwLock");

        lock.lock();
        AppHost.idle();
        assertTrue(lock.isLocked());
        assertFalse(main.getSupportActionBar().isShowing());
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());

        lock.unlock();
        AppHost.idle();
        assertFalse(lock.isLocked());
        assertTrue(main.getSupportActionBar().isShowing());
        assertFalse(overlay.isShowing());
    }
}
