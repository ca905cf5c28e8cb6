/*
 * Checks the MwComms bridge of the orders page against the stub portal. It covers sends to the
 * session and end-user mailboxes, reading and deleting a server message, and a retry queue held
 * back on the test's mobile network. It also checks that malformed JSON is dropped and that track
 * and untagged payloads keep their data. The app's answers show up as javascript: URLs loaded into
 * the page, which answer waits for. The stub server's stored messages and request log confirm what
 * actually went out.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** Job 37: MwComms, as the orders page calls it after worker1's login; the portal is the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CommsApiTest {

    private WorkflowAppWebView page;
    private CommsApi comms;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.serveService();
        page = AppHost.login("worker1", "secret1", 2).getMapAppsWebViews().get("orders");
        AppHost.pageReady(page);
        comms = (CommsApi) shadowOf(page).getJavascriptInterface("MwComms");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void pageSendsMessagesAndReadsAndDeletesTheServerMailbox() {
        comms.sendMessage("{\"@type\":\".ObjectPayload\",\"message\":{\"order\":7,\"state\":\"closed\"}}", "sent", "failed");
        String call = answer("sent(");
        List<String> stored = AppHost.server.messages("session/worker1", "orders");
        assertEquals(1, stored.size());
        // The owner field is not in the page's JSON, so its presence shows the app filled in the
        // sender.
        assertTrue(stored.get(0), stored.get(0).contains("\"state\":\"closed\"") && stored.get(0).contains("\"owner\":\"worker1\""));
        // Pulls the id value out of the callback, e.g. sent({"id":"m1",...}) gives m1; with no
        // match, replaceAll leaves the whole URL.
        String id = call.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");

        // the mode reaches the bridge as its name, the only form a page can pass
        comms.sendMessage("{\"@type\":\".ObjectPayload\",\"message\":\"to the worker\"}", "sentToUser", "failed", "END_USER");
        answer("sentToUser(");
        comms.listServerMessages("listed", "END_USER");
        assertTrue(answer("listed(").contains("to the worker"));
        // The end-user message is kept under enduser/worker1, apart from the session mailbox.
        assertEquals(1, AppHost.server.messages("enduser/worker1", "orders").size());

        comms.getServerMessage(id, "got");
        assertTrue(answer("got(").contains("\"state\":\"closed\""));
        comms.deleteServerMessage(id, "deleted");
        assertEquals("javascript:deleted()", answer("deleted("));
        assertTrue(AppHost.server.messages("session/worker1", "orders").isEmpty());

        comms.deleteServerMessage(id, "deleted"); // no longer held: the worker is told
        // The toast appears later, so its latest text is polled.
        assertTrue(AppHost.waitFor(() -> "Couldn't delete the message. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 10));
    }

    @Test
    public void queuedMessageWaitsForWifiUntilThePageDeletesItAndMalformedJsonIsDropped() {
        // The eighth argument reaches the queue as wifi-only (values pass positionally); Robolectric's network is mobile data.
        comms.sendMessageAndRetry("{\"@type\":\".ObjectPayload\",\"message\":\"photo report\"}", "sent", "failed", 3, 60000, false, "SESSION", true);
        // The queue size is polled until the item shows up.
        assertTrue(AppHost.waitFor(() -> comms.getCurrentQueueSize() == 1, 10));
        // The queue listing is keyed by position, so the first item sits under "0" with
        // workflowAppId orders first.
        assertTrue(comms.listQueue(), comms.listQueue().startsWith("{\"0\":{\"workflowAppId\":\"orders\"") && comms.listQueue().contains("photo report"));
        comms.deleteQueueItem(0);
        assertEquals(0, comms.getCurrentQueueSize());

        // The payload is cut off mid-object; the failure callback must be called with no arguments
        // and nothing must be posted.
        comms.sendMessage("{\"@type\":\".ObjectPayload\",\"message\":", "sent", "failed");
        AppHost.idle();
        assertEquals("javascript:failed()", shadowOf(page).getLastLoadedUrl());
        assertTrue(AppHost.server.messages("session/worker1", "orders").isEmpty());
        // Only login POSTs may appear in the request log, which proves neither the deleted queue
        // item nor the malformed message was sent.
        assertTrue(AppHost.server.requests().stream().noneMatch(r -> r.startsWith("POST") && !r.startsWith("POST /mobile/login?")));
    }

    @Test
    public void trackAndUntaggedMessagesKeepTheirDataAndAMissingAttachmentIsAnswered() {
        comms.sendMessage("{\"@type\":\".track.TrackPayload\",\"location\":{\"latitude\":52.1,\"longitude\":4.3}}", "sentTrack", "failed");
        answer("sentTrack(");
        String stored = AppHost.server.messages("session/worker1", "orders").get(0);
        // The track type tag and its coordinates are stored as the page gave them.
        assertTrue(stored, stored.contains("\"@type\":\".track.TrackPayload\"") && stored.contains("\"latitude\":52.1"));

        // Without an @type tag the message still goes through, and the callback echoes its text.
        comms.sendMessage("{\"message\":\"no tag\"}", "sentPlain", "failed");
        assertTrue(answer("sentPlain(").contains("no tag"));

        // The descriptor names an attachment id that was never saved, and the failure callback
        // noPhoto must be called.
        comms.sendMessage("{\"@type\":\".StringPayload\",\"message\":\"photo\",\"attachmentDescriptors\":[{\"id\":\"none\"}]}", "sent", "noPhoto");
        answer("noPhoto(");
    }

    /** Waits for the app's call of the page function and returns it. */
    private String answer(String function) {
        // Polls the last loaded URL for the prefix "javascript:" plus the function; on timeout the
        // assertion reports the function, and the full URL is returned so callers can read its
        // arguments.
        ShadowWebView web = shadowOf(page);
        assertTrue(function, AppHost.waitFor(() -> web.getLastLoadedUrl().startsWith("javascript:" + function), 10));
        return web.getLastLoadedUrl();
    }
}
