/*
 * Opens Help from the login screen before anyone logs in, and expects the fallback text passed to
 * loadData. It then logs in and expects the server's stubs/www/help.html, with newlines removed,
 * passed to loadDataWithBaseURL, with a GET for it recorded. The About dialog must start with the
 * version and Android release lines and contain the SDK line.
 */
package com.dralavio.mobileworker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.webkit.WebView;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

/** Job 9: the help page fetched at login (the fallback text before it), and About. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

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
    public void helpShowsTheFallbackThenTheServersPageAndAboutShowsTheVersion() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.idle();
        AppHost.select(login, R.string.menuItemHelp);
        // With no login there is no page from the server, so the fallback string resource must be
        // what is shown.
        assertEquals(AppHost.app().getString(R.string.helpPageContentIfBadOrNoUrl), shownPage((HelpActivity) AppHost.follow(login)));

        MainActivity main = AppHost.login("worker1", "secret1", 2);
        AppHost.select(main, R.string.menuItemHelp);
        HelpActivity help = (HelpActivity) AppHost.follow(main);
        AppHost.idle();
        // The path is resolved against the working directory, and newlines are stripped because
        // the page shown has none.
        assertEquals(Files.readString(Path.of("stubs/www/help.html")).replace("\n", ""),
                shadowOf((WebView) help.findViewById(R.id.webViewHelpPage)).getLastLoadDataWithBaseURL().data);
        assertTrue(AppHost.server.requests().contains("GET /www/help.html"));

        help.findViewById(R.id.aboutButton).performClick();
        AppHost.idle();
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The about text is the assertion message, so a failure prints it.
        assertTrue(about, about.startsWith("Version: 1.0\n\nAndroid version: " + Build.VERSION.RELEASE + "\n")
                && about.contains("Android SDK version: " + Build.VERSION.SDK_INT + "\n"));
    }

    /**
     * Reads the last loadData call, the one used for the fallback; the server page is read through
     * getLastLoadDataWithBaseURL instead.
     */
    private static String shownPage(HelpActivity help) {
        AppHost.idle();
        return shadowOf((WebView) help.findViewById(R.id.webViewHelpPage)).getLastLoadData().data;
    }
}
