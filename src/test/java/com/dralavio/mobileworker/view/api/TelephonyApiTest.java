/*
 * Checks MwTelephony from the orders page after worker1's login against Robolectric's
 * TelephonyManager shadow. The test sets the phone type, the line number and the network type,
 * then reads them back through the API and places a call. The call is seen as the next activity
 * the application started.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Job 44: MwTelephony, as the orders page calls it after worker1's login; the phone is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class TelephonyApiTest {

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
    public void pageCallsANumberAndReadsTheLineAndNetwork() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        TelephonyApi telephony = (TelephonyApi) shadowOf(main.getMapAppsWebViews().get("orders")).getJavascriptInterface("MwTelephony");
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE));
        // A GSM phone type is what makes a call possible here.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setLine1Number("+31612345678");
        // The LTE network type is what the API reports as "4G".
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        assertTrue(telephony.isCallPossible());
        assertEquals("+31612345678", telephony.getMsisdn());
        assertEquals("4G", telephony.getConnectionType());
        // The call goes out as an ACTION_CALL intent with a tel: URI built from the number exactly
        // as given.
        telephony.performCall("0201234567");
        Intent call = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0201234567", call.getDataString());

        // With no phone radio, isCallPossible turns false on the next read, so the API reads the
        // phone type each time it is asked.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(telephony.isCallPossible());
    }
}
