package com.dralavio.mobileworker.manager.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.view.WorkflowAppWebView;
import com.dralavio.mobileworker.view.api.SocketApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Job 26: a workflow app's MwSocket object talks to a TCP peer on this machine after a real login. */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerImplTest {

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
    public void aLineGoesOutALineComesBackAndThePeerHangsUp() throws Exception {
        WorkflowAppWebView orders = AppHost.login("worker1", "secret1", 2).getMapAppsWebViews().get("orders");
        AppHost.pageReady(orders);
        SocketApi sockets = (SocketApi) shadowOf(orders).getJavascriptInterface("MwSocket");
        try (ServerSocket peerSide = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            peerSide.setSoTimeout(10000);
            String id = sockets.openSocket(peerSide.getLocalPort());
            Socket peer = peerSide.accept();
            peer.setSoTimeout(10000);

            assertTrue(sockets.sendMessage(id, "weight?"));
            assertEquals("weight?", new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8)).readLine());
            OutputStream out = peer.getOutputStream();
            out.write("12.5 \"kg\"\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertTrue(AppHost.waitFor(() -> ("javascript:onSocketMessage(\"" + id + "\", \"12.5 \\\"kg\\\"\")")
                    .equals(shadowOf(orders).getLastLoadedUrl()), 10));

            peer.close();
            assertTrue(AppHost.waitFor(() -> ("javascript:onSocketDisconnected(\"" + id + "\", true)")
                    .equals(shadowOf(orders).getLastLoadedUrl()), 10));
        }
    }
}
