/*
 * Checks that a boot-completed broadcast restarts the background service and that a fresh service
 * instance restores the login, the persistent outgoing queue and the inbox. The test first logs
 * worker1 in and queues a Wi-Fi-only message that cannot go out on the test network. It then has
 * the stub server push one inbox message and polls storage until both are written. Finally it
 * unregisters the service, clears the record of started services, sends the boot broadcast and
 * builds a new service from the intent that broadcast started.
 */
package com.dralavio.mobileworker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.view.api.CommsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 28: after a reboot the boot broadcast starts the service, which reloads the saved session, queue and inbox. */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {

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
    public void bootStartsTheServiceWithTheSavedSessionQueueAndInbox() throws Exception {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        // The bridge is the JavaScript interface named MwComms on the orders web view, the same
        // object a page script calls.
        CommsApi comms = (CommsApi) shadowOf(main.getMapAppsWebViews().get("orders")).getJavascriptInterface("MwComms");
        // persistent and Wi-Fi only: it waits in the saved queue on the host's mobile network
        comms.sendMessageAndRetry("{\"@type\":\".StringPayload\",\"message\":\"after reboot\"}", "ok", "err", 0, 0, true, "SESSION", true);
        // The saved queue is written to this file; the poll needs both the message text and a
        // closing bracket, so a half-written file does not pass.
        File store = new File(AppHost.app().getFilesDir(), "orders/messagestore.data");
        assertTrue(AppHost.waitFor(() -> read(store).contains("after reboot") && read(store).endsWith("]"), 10));
        // The message is posted to worker1's session mailbox on the stub server and pushed to the
        // orders app, which should store it under appIdEnvelopesMap.
        AppHost.push("orders", AppHost.post("session/" + AppHost.server.sessionId("worker1"), "orders", "{\"@type\":\".StringPayload\",\"message\":\"in the inbox\"}"), "SESSION");
        // The cast selects String.valueOf(Object), which turns a missing entry into the text
        // "null", so the poll keeps waiting instead of stopping early.
        assertTrue(AppHost.waitFor(() -> String.valueOf((Object) AppHost.service.getStorageManager()
                .readObject("appIdEnvelopesMap")).contains("in the inbox"), 10));
        ServiceIntentRegister.unRegisterMobileWorkerServiceIntent(); // the process is gone
        // Clearing the list makes getNextStartedService below return the start caused by the
        // broadcast, not the one from login.
        shadowOf(AppHost.app()).clearStartedServices();

        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued looper work so the boot receiver handles the broadcast.
        AppHost.idle();

        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(MobileWorkerService.class.getName(), started.getComponent().getClassName());
        // A new instance is created and given onStartCommand with flags 0 and start id 1, so the
        // checks below read what it loaded, not the running service's fields.
        MobileWorkerService booted = Robolectric.buildService(MobileWorkerService.class, started).create().startCommand(0, 1).get();
        assertTrue(booted.getUserManager().isLoggedIn());
        assertEquals(AppHost.server.sessionId("worker1"), booted.getUserManager().getSessionToken().getSessionId());
        assertEquals(1, booted.getCommsManager().getQueueSize("orders"));
        assertEquals(1, booted.getMessageHandler().getMessagesForApp("orders").length);
        assertTrue(booted.getCommsManager().getQueueMap("orders").values().iterator().next().isPersistent());
    }

    /**
     * A missing or unreadable file yields an empty string, which keeps the polls waiting rather
     * than throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
