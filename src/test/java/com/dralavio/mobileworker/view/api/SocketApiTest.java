/*
 * Drives MwSocket from the orders page after worker1's login, against a real TCP server socket on
 * the loopback address. The test accepts the app's connection, checks that a sent message arrives
 * as one line, and writes a line back that the page receives through onSocketMessage. It then
 * hangs up, which the page hears as onSocketDisconnected, and the foreground service stops.
 * Finally it checks that a port with no listener yields no socket id.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Jobs 26 (TCP sockets) and 49 (MwSocket): MwSocket, as the orders page calls it after worker1's login; the test plays a line-based TCP peer on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SocketApiTest {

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
    public void pageTalksToAPeerAndHearsItHangUp() throws Exception {
        WorkflowAppWebView page = AppHost.login("worker1", "secret1", 2).getMapAppsWebViews().get("orders");
        AppHost.pageReady(page);
        SocketApi sockets = (SocketApi) shadowOf(page).getJavascriptInterface("MwSocket");
        // Port 0 lets the system pick a free port, and the backlog of 1 is enough for the single
        // connection the app makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The timeout makes accept fail after ten seconds instead of hanging the test if the
            // app never connects.
            server.setSoTimeout(10000);
            // The returned id identifies this connection in every later sendMessage call and page
            // callback.
            String id = sockets.openSocket(server.getLocalPort());
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(10000);
                // An open socket keeps the service in the foreground.
                assertFalse(shadowOf(AppHost.service).isForegroundStopped());
                assertTrue(sockets.sendMessage(id, "WEIGH 7"));
                // readLine returns only once a line end arrives, so this also checks that the app
                // terminates each message with a newline.
                assertEquals("WEIGH 7", new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8)).readLine());

                peer.getOutputStream().write("7 \"kg\"\n".getBytes(StandardCharsets.UTF_8));
                peer.getOutputStream().flush();
                // The peer's quotes reach the page escaped inside a JavaScript string literal,
                // with the socket id as the first argument.
                String heard = "javascript:onSocketMessage(\"" + id + "\", \"7 \\\"kg\\\"\")";
                assertTrue(AppHost.waitFor(() -> heard.equals(shadowOf(page).getLastLoadedUrl()), 10));
            }
            // Leaving the try block closes the peer, which ends the app's input stream, and the
            // page is told so with true as the second argument.
            String hungUp = "javascript:onSocketDisconnected(\"" + id + "\", true)";
            assertTrue(AppHost.waitFor(() -> hungUp.equals(shadowOf(page).getLastLoadedUrl()), 10));
            // Once this connection has closed, the service leaves the foreground.
            assertTrue(AppHost.waitFor(() -> shadowOf(AppHost.service).isForegroundStopped(), 10));

            server.close();
            // After the server is closed nothing listens on the port, so the connection is refused
            // and openSocket answers null instead of an id.
            assertNull(sockets.openSocket(server.getLocalPort()));
        }
    }
}
