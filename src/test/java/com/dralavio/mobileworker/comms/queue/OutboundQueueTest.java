/*
 * Exercises a workflow page's retrying outbound queue through the orders page's MwComms interface
 * after a real login. setUp points the server_url preference at a port that was just closed, so
 * every send fails and the message stays queued. The tests fire the queue's alarm by hand to force
 * more attempts. They then switch server_url back to the fake server to see the message and its
 * attachment delivered, or let the retry and lifetime limits drop it. Progress is read from
 * numberOfRetries in listQueue, the queue size and the on-disk message store.
 */
package com.dralavio.mobileworker.comms.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.preference.PreferenceManager;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.view.WorkflowAppWebView;
import com.dralavio.mobileworker.view.api.CommsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 17: a page's message sent with retry while the portal is unreachable waits in its app's
 * queue, is retried on the queue alarm and delivered with its attachment once the portal answers,
 * or dropped at its maximum retries or lifetime.
 */
@RunWith(RobolectricTestRunner.class)
public class OutboundQueueTest {

    private WorkflowAppWebView orders;
    private CommsApi comms;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.serveService();
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        orders = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(orders);
        comms = (CommsApi) shadowOf(orders).getJavascriptInterface("MwComms");
        // Port 0 makes the system pick a free port; once try-with-resources closes the socket,
        // connections to that port fail.
        try (ServerSocket closed = new ServerSocket(0)) { // a port nothing listens on once closed
            serverUrl("http://localhost:" + closed.getLocalPort());
        }
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void keptPersistedRetriedAndDeliveredWithItsAttachment() throws Exception {
        // The attachment file is written before the send, and its bytes are later compared with
        // what the server received.
        File photo = AppHost.service.getStorageManager().getAttachmentFile("att17");
        Files.write(photo.toPath(), "photo-bytes".getBytes(StandardCharsets.UTF_8));
        // (message, success, error, max retries, max lifetime ms, persistent, mode, Wi-Fi only)
        comms.sendMessageAndRetry("{\"@type\":\".StringPayload\",\"message\":\"crate 17 delivered\","
                + "\"attachmentDescriptors\":[{\"id\":\"att17\"}]}", "sent", "failed", 0, 0, true, "SESSION", false);
        // With 0 for both max retries and max lifetime the message survives two failed attempts
        // and is later delivered; the first failed attempt already counts as retry 1.
        assertTrue(AppHost.waitFor(() -> comms.listQueue().contains("\"numberOfRetries\":1"), 10));
        // The send passed persistent as true, so the queue is also written to
        // orders/messagestore.data; the wait polls the file until it holds the message text.
        File store = new File(AppHost.app().getFilesDir(), "orders/messagestore.data");
        assertTrue(AppHost.waitFor(() -> read(store).contains("crate 17 delivered"), 10));

        // Each manual alarm should run one more attempt against the closed port, moving the count
        // from 1 to 2.
        fireQueueAlarm();
        assertTrue(AppHost.waitFor(() -> comms.listQueue().contains("\"numberOfRetries\":2"), 10));

        // Pointing server_url back at the fake server lets the next attempt succeed.
        serverUrl(AppHost.server.baseUrl());
        fireQueueAlarm();
        assertTrue(AppHost.waitFor(() -> comms.getCurrentQueueSize() == 0, 10));
        // Exactly one message reaches the user's session scope for the orders app, carrying the
        // attachment's bytes unchanged.
        assertEquals(1, AppHost.server.messages("session/worker1", "orders").size());
        assertTrue(AppHost.server.messages("session/worker1", "orders").get(0).contains("crate 17 delivered"));
        assertArrayEquals("photo-bytes".getBytes(StandardCharsets.UTF_8),
                AppHost.server.attachment("session/worker1", "orders", "att17"));
        // Delivery calls the success callback named in the send, here sent.
        assertTrue(AppHost.waitFor(() -> shadowOf(orders).getLastLoadedUrl().startsWith("javascript:sent("), 10));
        // After delivery the attachment file is deleted and the store is rewritten as an empty
        // JSON array.
        assertFalse(photo.exists());
        assertTrue(AppHost.waitFor(() -> read(store).equals("[]"), 10));
    }

    @Test
    public void droppedAtItsMaximumRetriesOrLifetime() throws Exception {
        // Max retries is 2 here: the send and the first alarm count retries 1 and 2, and the alarm
        // after that leaves the queue empty with nothing delivered.
        comms.sendMessageAndRetry("{\"@type\":\".StringPayload\",\"message\":\"two tries\"}", "sent", "failed", 2, 0, false, "SESSION", false);
        assertTrue(AppHost.waitFor(() -> comms.listQueue().contains("\"numberOfRetries\":1"), 10));
        fireQueueAlarm();
        assertTrue(AppHost.waitFor(() -> comms.listQueue().contains("\"numberOfRetries\":2"), 10));
        fireQueueAlarm();
        assertTrue(AppHost.waitFor(() -> comms.getCurrentQueueSize() == 0, 10));
        ShadowAlarmManager alarms = shadowOf(AppHost.app().getSystemService(AlarmManager.class));
        assertTrue(AppHost.waitFor(() -> alarms.peekNextScheduledAlarm() == null, 10)); // the emptied queue's runner stops

        // A 2000 ms lifetime with max retries 0; sleeping 2100 ms takes the message past its
        // lifetime, so the next alarm drops it.
        comms.sendMessageAndRetry("{\"@type\":\".StringPayload\",\"message\":\"two seconds\"}", "sent", "failed", 0, 2000, false, "SESSION", false);
        assertTrue(AppHost.waitFor(() -> comms.listQueue().contains("\"numberOfRetries\":1"), 10));
        Thread.sleep(2100);
        fireQueueAlarm();
        assertTrue(AppHost.waitFor(() -> comms.getCurrentQueueSize() == 0, 10));

        assertTrue(AppHost.waitFor(() -> alarms.peekNextScheduledAlarm() == null, 10));
        // Neither message reached the server, since both were dropped while the port was closed.
        assertTrue(AppHost.server.messages("session/worker1", "orders").isEmpty());
    }

    /** The queue's repeating alarm goes off, as AlarmManager would after its interval. */
    private static void fireQueueAlarm() {
        ShadowAlarmManager alarms = shadowOf(AppHost.app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Fails the test when no alarm is scheduled, so a queue whose runner is not armed cannot
        // pass silently.
        assertTrue(alarm != null);
        alarms.fireAlarm(alarm);
        AppHost.idle();
    }

    private static void serverUrl(String url) {
        // commit writes synchronously, so the next attempt already reads the new URL.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("server_url", url).commit();
    }

    /**
     * Returns an empty string when the file is missing or unreadable, so waits on its content keep
     * polling instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
