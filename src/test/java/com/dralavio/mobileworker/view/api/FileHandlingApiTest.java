/*
 * Checks the MwFileHandling bridge of the orders page. A Base64 file the page saves is read back
 * by its id and viewed with ACTION_VIEW through the app's file provider. A link opened for a
 * result sends the result's extras back to a page callback as a JSON object. An installed app is
 * started through its launcher entry. The second test checks that a Uri extra is passed on as its
 * string. It also checks that viewing a link no activity handles does not throw.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Job 46: MwFileHandling keeps the page's files as attachments and hands files and links to other apps. */
@RunWith(RobolectricTestRunner.class)
public class FileHandlingApiTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.forgetFileProviderRoots();
        AppHost.serveService();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void filesAndOtherAppsServeThePage() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WorkflowAppWebView page = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(page);
        FileHandlingApi files = (FileHandlingApi) shadowOf(page).getJavascriptInterface("MwFileHandling");

        byte[] note = "Delivery note 42".getBytes(StandardCharsets.UTF_8);
        // The note is sent as Base64, as a page would send it; the returned id names the saved
        // attachment.
        String id = files.saveBinary(Base64.encodeToString(note, Base64.DEFAULT));
        // Decoding what getBytes returns must give back the original text.
        assertEquals(new String(note, StandardCharsets.UTF_8),
                new String(Base64.decode(files.getBytes(id), Base64.DEFAULT), StandardCharsets.UTF_8));

        files.viewFile(id, "text/plain"); // a file viewer gets it through the app's file provider
        Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The content URI joins the provider authority, the mw_tmp root and the file tmp/<id>.tmp.
        assertEquals("content://com.dralavio.mobileworker.provider/mw_tmp/mobileworker/tmp/" + id + ".tmp", view.getDataString());

        files.viewUrlForResult("https://sign.example.org/form", "signed");
        // Picks the activity started for a result whose data is the link.
        Intent link = AppHost.startedForResult(main, i -> "https://sign.example.org/form".equals(i.getDataString())).intent;
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The result carries a single string extra, which the page must receive as a one-field
        // JSON object.
        shadowOf(main).receiveResult(link, Activity.RESULT_OK, new Intent().putExtra("signer", "Ann Lee"));
        AppHost.idle();
        assertEquals("javascript:signed({\"signer\":\"Ann Lee\"})", shadowOf(page).getLastLoadedUrl());

        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Main");
        // The activity is registered with a MAIN/LAUNCHER filter so the package manager can find a
        // launch intent for the package.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, launcher);
        // launchApp reports true, and the next started activity must be the registered component.
        assertTrue(files.launchApp("com.example.viewer"));
        assertEquals(viewer, shadowOf(AppHost.app()).getNextStartedActivity().getComponent());
    }

    @Test
    public void aUriInTheResultReachesThePageAndALinkNoAppOpensIsOnlyLogged() {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WorkflowAppWebView page = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(page);
        FileHandlingApi files = (FileHandlingApi) shadowOf(page).getJavascriptInterface("MwFileHandling");

        files.viewUrlForResult("https://sign.example.org/form", "signed");
        Intent link = AppHost.startedForResult(main, i -> "https://sign.example.org/form".equals(i.getDataString())).intent;
        // A Uri extra reaches the page as its string form.
        shadowOf(main).receiveResult(link, Activity.RESULT_OK, new Intent().putExtra("document", Uri.parse("content://docs/7")));
        AppHost.idle();
        assertEquals("javascript:signed({\"document\":\"content://docs/7\"})", shadowOf(page).getLastLoadedUrl());

        // With activity checks on, startActivity throws ActivityNotFoundException when nothing
        // resolves; the test passes only if viewUrl handles that without throwing.
        shadowOf(AppHost.app()).checkActivities(true); // no installed app handles the link
        files.viewUrl("geo:0,0?q=depot");
    }
}
