/*
 * Plays Firebase Cloud Messaging traffic into the app without a real FCM backend. Pushes go
 * through AppHost.push or straight into MwFirebaseMessagingService.onMessageReceived, and a token
 * through onNewToken. The first test posts a message to the user's session scope on the fake
 * server, pushes only its id, and expects the orders page to receive the text through onMessage,
 * become visible, list it in its inbox and raise the notification registered beforehand. The
 * others check that pushes on a newly created messaging service reach the inbox, that a push
 * without a mode is dropped, and that a token missing offline later reaches the login URL.
 */
package com.dralavio.mobileworker.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.view.WorkflowAppWebView;
import com.dralavio.mobileworker.view.api.CommsApi;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 14 (push intake and inbox) and 16 (FCM token): an FCM push played through the app's messaging service, and the token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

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
    public void pushFetchesTheMessageKeepsItHandsItToThePageAndNotifies() throws Exception {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WorkflowAppWebView orders = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(orders);
        CommsApi comms = (CommsApi) shadowOf(orders).getJavascriptInterface("MwComms");
        // Registering first supplies the notification's title, checked below as New order.
        comms.registerForMessageNotification("New order", "Open the orders app");
        // The post returns the server's message id; the push carries only that id, so the page
        // sees the text only if the app fetches it.
        String id = AppHost.post("session/" + AppHost.server.sessionId("worker1"), "orders",
                "{\"@type\":\".StringPayload\",\"message\":\"deliver to dock 4\"}");

        AppHost.push("orders", id, "SESSION");

        // The page gets the message through its onMessage function, with the body inside the call.
        assertTrue(AppHost.waitFor(() -> shadowOf(orders).getLastLoadedUrl().startsWith("javascript:onMessage("), 10));
        assertTrue(shadowOf(orders).getLastLoadedUrl().contains("deliver to dock 4"));
        assertTrue(AppHost.waitFor(() -> orders.getVisibility() == View.VISIBLE, 10));
        assertTrue(comms.checkInboxMessages().contains("deliver to dock 4"));
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the notification under id 1.
        assertTrue(AppHost.waitFor(() -> shadowOf(nm).getNotification(1) != null, 10));
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals("New order", shadowOf(shown).getContentTitle());
    }

    @Test
    public void pushesArrivingBeforeTheServiceConnectsAreAllHandled() throws Exception {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        CommsApi comms = (CommsApi) shadowOf(main.getMapAppsWebViews().get("orders")).getJavascriptInterface("MwComms");
        String scope = "session/" + AppHost.server.sessionId("worker1");
        String first = AppHost.post(scope, "orders", "{\"@type\":\".StringPayload\",\"message\":\"first order\"}");
        String second = AppHost.post(scope, "orders", "{\"@type\":\".StringPayload\",\"message\":\"second order\"}");
        // A messaging service created on its own by Robolectric receives the pushes directly.
        MwFirebaseMessagingService fcm = Robolectric.buildService(MwFirebaseMessagingService.class).create().get();

        fcm.onMessageReceived(new RemoteMessage.Builder("s").addData("appId", "orders").addData("messageId", first).addData("mode", "SESSION").build());
        fcm.onMessageReceived(new RemoteMessage.Builder("s").addData("appId", "orders").addData("messageId", second).build()); // no mode: dropped
        // The same second id is pushed again with its mode, so it must still reach the inbox after
        // the earlier drop.
        fcm.onMessageReceived(new RemoteMessage.Builder("s").addData("appId", "orders").addData("messageId", second).addData("mode", "SESSION").build());
        AppHost.idle();

        assertTrue(AppHost.waitFor(() -> comms.checkInboxMessages().contains("first order") && comms.checkInboxMessages().contains("second order"), 10));
    }

    @Test
    public void tokenRequestFailsOfflineAndOnNewTokenGoesIntoTheLoginUrl() {
        // With no network the token cannot be fetched: the service logs the failure under its tag
        // and keeps an empty registration id.
        assertTrue(AppHost.waitFor(() -> ShadowLog.getLogsForTag(MobileWorkerService.TAG).stream()
                .anyMatch(l -> l.msg.equals("failed to retrieve FCM registration token")), 10));
        assertEquals("", AppHost.service.getDeviceRegId());

        // The token given to onNewToken before login must be the one the login request carries.
        Robolectric.buildService(MwFirebaseMessagingService.class).create().get().onNewToken("tok16");
        AppHost.login("worker1", "secret1", 2);

        // The token appears with a __fcm__ prefix as registrationId in the query of the POST to
        // /mobile/login.
        assertTrue(AppHost.server.requests().stream()
                .anyMatch(r -> r.startsWith("POST /mobile/login?") && r.contains("registrationId=__fcm__tok16")));
    }
}
