package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.activity.SettingsActivity;
import com.dralavio.mobileworker.starmobile.PrintManager;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Jobs 39 (MwPrint) and 29 to 35: a page prints through the MwPrint object its web view registers. */
@RunWith(RobolectricTestRunner.class)
public class PrintApiTest {

    private MainActivity main;
    private WorkflowAppWebView page;
    private PrintApi print;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.serveService();
        main = AppHost.login("worker1", "secret1", 2);
        page = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(page);
        print = (PrintApi) shadowOf(page).getJavascriptInterface("MwPrint");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * No printer is chosen: the confirm leads to the settings screen, where the worker picks a Fujitsu
     * printer; the job then prints on it, and the page and the server hear of it.
     */
    @Test
    public void printAndReportAsksForAPrinterThenPrintsAndReports() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals("NO_PRINTER_SELECTED", print.getPrinterPaperSize());

        print.printAndReport("job7", true, "Total ^B9.50^B", "printed", "order 42", "PAGE");

        answerConfirm(true);
        Intent settingsIntent = AppHost.startedForResult(main,
                i -> i.getComponent() != null && i.getComponent().getClassName().equals(SettingsActivity.class.getName())).intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        AppHost.idle();
        settings.getListView().performItemClick(null, 0, 0); // "Printer"
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("device_address", "00:0B:5D:12:34:56").putExtra("device_name", "FTP-638"));
        settings.finish();
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertEquals("PAPER_SIZE_A7", print.getPrinterPaperSize());

        assertTrue(AppHost.waitFor(() -> socket() != null, 10));
        ShadowBluetoothSocket printer = shadowOf(socket());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread printerSide = new Thread(() -> { // the printer answers each "FS r n" at once with: ready, frame n done
            try { // polls and flushes: a piped stream's reader otherwise notices new bytes only once a second
                InputStream fromApp = printer.getOutputStreamSink();
                for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
                    if (fromApp.available() == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    received.write(fromApp.read());
                    byte[] sent = received.toByteArray();
                    int n = sent.length;
                    if (n >= 3 && sent[n - 3] == 0x1c && sent[n - 2] == 'r') {
                        printer.getInputStreamFeeder().write(new byte[] {1, 0, 0, sent[n - 1]});
                        printer.getInputStreamFeeder().flush();
                    }
                }
            } catch (IOException | InterruptedException linkEnded) {
                // the app has closed the link
            }
        });
        printerSide.setDaemon(true);
        printerSide.start();
        assertTrue(AppHost.waitFor(() -> "javascript:printed(0)".equals(shadowOf(page).getLastLoadedUrl()), 20));
        String sent = received.toString(StandardCharsets.ISO_8859_1);
        assertTrue(sent, sent.contains("Total \u001bE\u0001" + "9.50\u001bE\0\f")); // bold on and off, then the page

        assertTrue(AppHost.waitFor(() -> AppHost.server.messages("session/worker1", "orders").size() == 2, 10));
        String reports = AppHost.server.messages("session/worker1", "orders").toString();
        for (int status : new int[] {6, 0}) { // init completed, printed
            assertTrue(reports, reports.contains("{\"jobId\":\"job7\",\"additionalData\":\"order 42\",\"printStatus\":" + status + ","));
        }
    }

    /**
     * MwPrint's other branches: a refused confirm answers 3; a printer that is not ready answers 1 and, as a plain
     * print, sends no report; without a Bluetooth adapter the simulated printer prints.
     */
    @Test
    public void printWithoutPrinterOrAdapter() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        print.print("Hello", "printed");
        answerConfirm(false);
        assertTrue(AppHost.waitFor(() -> "javascript:printed(3)".equals(shadowOf(page).getLastLoadedUrl()), 10));

        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("printer_address", "11:22:33:44:55:66").commit();
        print.print("Hello", "printed");
        assertTrue(AppHost.waitFor(() -> socket() != null, 10));
        byte[] notReady = new byte[32];
        notReady[18] = 2; // the Brother printer answers its status request with an error
        shadowOf(socket()).getInputStreamFeeder().write(notReady);
        shadowOf(socket()).getInputStreamFeeder().flush();
        assertTrue(AppHost.waitFor(() -> "javascript:printed(1)".equals(shadowOf(page).getLastLoadedUrl()), 10));
        assertEquals(0, AppHost.service.getCommsManager().getQueueSize("orders"));

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        print.print("Hello", "printed");
        assertTrue(AppHost.waitFor(() -> "javascript:printed(0)".equals(shadowOf(page).getLastLoadedUrl()), 10));
        assertEquals(List.of(), AppHost.server.messages("session/worker1", "orders"));
    }

    /** Job 35: PrintManager drives the STAR Mobile print app's request chain; its listener tells the page and the server, also of a refusal or a backing out. */
    @Test
    public void starMobilePrintRunsTheRequestChainToTheResult() throws Exception {
        new PrintManager(main, 17, "tok", new StarPrintListener(print, "job9", "order 43", "printed", true)).print("Hello ^Bworld^B");

        String[] steps = {"GetPrinterProperties", "StartPrintJob", "AddLine"};
        for (int cid = 1; cid <= steps.length; cid++) { // the print app answers each request, echoing its correlation id
            Intent request = starRequest("PrintAPI://PrintOps/" + steps[cid - 1] + "?appId=17&token=tok&correlationId=" + cid);
            if (cid == 3) assertEquals("Hello world", request.getStringExtra("Line"));
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("CorrelationId", cid));
        }
        Intent execute = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("PrintAPI://PrintOps/ExecutePrintJob?appId=17&token=tok&correlationId=4", execute.getDataString());
        ((PendingIntent) execute.getParcelableExtra("PendingIntent")).send(main, Activity.RESULT_OK, new Intent().putExtra("CorrelationId", 4));

        assertTrue(AppHost.waitFor(() -> "javascript:printed(0)".equals(shadowOf(page).getLastLoadedUrl()), 10));
        assertTrue(AppHost.waitFor(() -> AppHost.server.messages("session/worker1", "orders").size() == 2, 10));
        String reports = AppHost.server.messages("session/worker1", "orders").toString();
        for (int status : new int[] {6, 0}) {
            assertTrue(reports, reports.contains("{\"jobId\":\"job9\",\"additionalData\":\"order 43\",\"printStatus\":" + status + ","));
        }

        // the print app refuses an expired token (error 100): the worker is told, the page and the server get error 1
        new PrintManager(main, 17, "old", new StarPrintListener(print, "job10", null, "printed", true)).print("Hello");
        Intent refused = starRequest("PrintAPI://PrintOps/GetPrinterProperties?appId=17&token=old&correlationId=1");
        shadowOf(main).receiveResult(refused, Activity.RESULT_CANCELED, new Intent().putExtra("CorrelationId", 1).putExtra("ErrorCode", 100));
        AppHost.idle();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("STAR Mobile session has expired", shadowOf(expired).getTitle());
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(AppHost.waitFor(() -> "javascript:printed(1)".equals(shadowOf(page).getLastLoadedUrl()), 10));
        assertTrue(AppHost.waitFor(() -> AppHost.server.messages("session/worker1", "orders").toString()
                .contains("{\"jobId\":\"job10\",\"printStatus\":1,"), 10));

        // the worker backs out of the print app, which answers nothing: the page gets error 1
        new PrintManager(main, 17, "tok", new StarPrintListener(print, "job11", null, "backedOut", false)).print("Hello");
        Intent backedOut = starRequest("PrintAPI://PrintOps/GetPrinterProperties?appId=17&token=tok&correlationId=1");
        shadowOf(main).receiveResult(backedOut, Activity.RESULT_CANCELED, null);
        assertTrue(AppHost.waitFor(() -> "javascript:backedOut(1)".equals(shadowOf(page).getLastLoadedUrl()), 10));
    }

    /** The request the app sent the STAR Mobile print app, by its URI. */
    private Intent starRequest(String uri) {
        return AppHost.startedForResult(main, i -> "com.fujitsu.starmobile.ACTION_PRINT".equals(i.getAction()) && uri.equals(i.getDataString())).intent;
    }

    private static void answerConfirm(boolean ok) {
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "No printer".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
    }

    private BluetoothSocket socket() {
        try {
            Field socket = PrintApi.class.getDeclaredField("socket");
            socket.setAccessible(true);
            return (BluetoothSocket) socket.get(print);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
