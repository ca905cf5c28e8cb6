/*
 * Checks that MwConfig on the orders page reports the app's config, the user name and the app id.
 * It also reports device values set up before the service is served: an Android ID in secure
 * settings, a manufacturer and model in Build, and a 360x640 dp mdpi screen from the Config
 * qualifiers.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.provider.Settings;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Job 36: MwConfig, as the orders page calls it after worker1's login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ConfigApiTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X100");
        AppHost.serveService();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void pageReadsItsConfigTheWorkerAndTheDevice() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        ConfigApi config = (ConfigApi) shadowOf(main.getMapAppsWebViews().get("orders")).getJavascriptInterface("MwConfig");

        assertEquals("{\"refresh_minutes\":\"15\"}", config.getWAConfig());
        assertEquals("worker1", config.getUsername());
        assertEquals("orders", config.getAppId());
        assertEquals("9774d56d682e549c", config.getAndroidId());
        // Manufacturer and model are joined with one space.
        assertEquals("Acme X100", config.getDeviceName());
        assertEquals("Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")", config.getAndroidVersion());
        assertEquals("1.0", config.getMWVersion());
        // At mdpi one dp is one pixel, so 360 and 640 match the qualifiers whether the bridge
        // reports dp or pixels.
        assertEquals(360, config.getScreenWidth());
        assertEquals(640, config.getScreenHeight());
    }
}
