/*
 * Bridges the web page to a Bluetooth printer. The page calls printAndReport or one of its shorter
 * overloads, which shows a progress dialog and starts a worker thread. That thread calls
 * setupPrinter, which may block on confirm dialogs, reads the saved printer address, opens an
 * RFCOMM socket and picks a printer class from the address prefix; the thread then attaches a
 * listener, runs init, sets the print mode and prints. Results go back to the page as a call to
 * the named JavaScript function with a numeric code and, when status updates are requested, to the
 * server through reportPrintStatus. Each setup overwrites the printer and socket fields, the
 * worker's finally block closes the socket, and the delivery settings stored by initialize apply
 * to every later report.
 */
package com.dralavio.mobileworker.view.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.activity.SettingsActivity;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.common.model.comm.PrintReportPayload;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.manager.comms.CommsManagerListener;
import com.dralavio.mobileworker.manager.comms.MessageHandler;
import com.dralavio.mobileworker.printing.Printer;
import com.dralavio.mobileworker.printing.PrinterException;
import com.dralavio.mobileworker.printing.PrinterListener;
import com.dralavio.mobileworker.printing.SimulatedPrinter;
import com.dralavio.mobileworker.printing.brother.BrotherPrinter;
import com.dralavio.mobileworker.printing.fujitsu.FujitsuPrinter;
import com.dralavio.mobileworker.printing.tsc.TSCPrinter;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;
import com.dralavio.mobileworker.utils.DialogFactory;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PrintApi extends AbstractMobileWorkerApi {
    public static final String TAG = "PrintApi";

    /**
     * Result codes passed as the first argument of the page's callback and as the print status of
     * reports: 0 on success, 1 when an exception ends the job, and 2 when the printer reports a
     * failure through its listener.
     */
    static final int PRINT_RESULT_SUCCESS = 0;
    static final int PRINT_RESULT_ERROR = 1;
    static final int PRINT_RESULT_FAILED = 2;
    /**
     * Sent only to the callback, when no printer could be set up and the user declines to open
     * settings; no server report carries it.
     */
    private static final int PRINT_RESULT_NOT_CONFIGURED = 3;

    /**
     * Reported to the server only, never passed to the callback, when the printer's init finishes
     * and status updates are requested.
     */
    static final int PRINT_INIT_COMPLETED = 6;

    /**
     * Written by each setupPrinter call; the worker thread uses the value setupPrinter returns
     * rather than reading this field.
     */
    private Printer printer;

    /**
     * Socket opened by the latest setupPrinter call and closed in the worker's finally block; it
     * stays null until a real adapter has been found and a socket created.
     */
    private BluetoothSocket socket;

    /**
     * Defaults for the delivery settings handed to sendMessageAndRetry; what -1 means is decided
     * by the service connection.
     */
    public static final int DEFAULT_REPORT_MAX_RETRIES = -1;
    public static final int DEFAULT_REPORT_MAX_LIFETIME = -1;
    public static final boolean DEFAULT_REPORT_PERSISTENT = false;
    public static final boolean DEFAULT_SEND_ONLY_ON_WIFI = false;

    /**
     * initialize overwrites the first three; sendOnlyOnWifi has no setter here and keeps its
     * default.
     */
    private int maxNumberOfRetries = DEFAULT_REPORT_MAX_RETRIES;
    private int maxLifetime = DEFAULT_REPORT_MAX_LIFETIME;
    private boolean persistent = DEFAULT_REPORT_PERSISTENT;
    private boolean sendOnlyOnWifi = DEFAULT_SEND_ONLY_ON_WIFI;

    public PrintApi(WorkflowAppWebView workflowAppWebView) {
        super(workflowAppWebView);
    }

    /**
     * Stores the delivery settings used by every later reportPrintStatus call; if the page never
     * calls this, the defaults above apply.
     */
    @JavascriptInterface
    public void initialize(int maxNumberOfRetries, int maxLifetime, boolean persistent) {
        this.maxNumberOfRetries = maxNumberOfRetries;
        this.maxLifetime = maxLifetime;
        this.persistent = persistent;
    }

    /**
     * Derives the paper size from the saved address without connecting: "00:19:0E:12:34:56" gives
     * the A7 name, an unmatched address gives UNKNOWN's name, and a missing or empty one gives
     * "NO_PRINTER_SELECTED". The prefixes here must stay in step with the ones setupPrinter uses
     * to pick a printer class.
     */
    @JavascriptInterface
    public String getPrinterPaperSize() {
        Context context = workflowAppWebView.getContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

    	String printerAddress = sharedPrefs.getString("printer_address", null);

        if(printerAddress == null || printerAddress.isEmpty()) {
            Log.w(TAG, "printer address is null or empty");
            return "NO_PRINTER_SELECTED";
        }

        if(printerAddress.startsWith("00:0B:5D")) {
            Log.v(TAG, "Printer address matches Fujitsu vendor OUI");
            return Printer.PrinterPaperSize.PAPER_SIZE_A7.toString();
        }

        if(printerAddress.startsWith("00:19:0E")) {
            Log.v(TAG, "Printer address matches TSC vendor OUI");
            // We only support PAPER_SIZE_A7 for the 'fujitsu' & 'tsc' printers
            return Printer.PrinterPaperSize.PAPER_SIZE_A7.toString();
        }

        return Printer.PrinterPaperSize.UNKNOWN.toString();
	}

    /**
     * Looked up once, when this object is created, so the main activity must already be registered
     * by then; printResultError does its own lookup instead.
     */
    MainActivity mainActivity = (MainActivity)ActivityRegister
            .getActivity(MainActivity.class);

    /**
     * Serial-port service UUID that the RFCOMM socket in setupPrinter connects to.
     */
    private static final UUID BLUETOOTH_SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Returns at once; the job runs on a new thread. jobId and additionalData are only used in
     * reports, and additionalData must be a String or null because reportPrintStatus casts it.
     */
    @JavascriptInterface
    public void printAndReport(final String jobId,
                               final boolean reportStatusUpdates,
                               final String textToPrint,
                               final String functionCallbackName,
                               final String additionalData,
                               final String printMode) {

        // Shown before the thread starts; the finally block below dismisses it on every exit from
        // the thread.
        mainActivity.displayProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loops only when setup returned null and the user chose to open settings, so
                    // setup is tried again after that visit; every other path returns or throws.
                    while(true) {
                        Printer printer = setupPrinter();
                        if(printer == null) {
                            // ask the user if he wants to configure the printer in the settings.
                            DialogFactory.BlockingConfirmDialog confirmDialog = new DialogFactory.BlockingConfirmDialog(mainActivity);
                            if(confirmDialog.confirm(R.string.dialogPrinterNotConfiguredTitle,
                                    R.string.dialogPrinterNotConfiguredMessage)) {
                                Intent settings = new Intent(mainActivity, SettingsActivity.class);
                                mainActivity.openSettings(settings);
                                continue;
                            }
                            Log.w(TAG, "printer not configured !");
                            // The callback gets 3 and no server report is sent; finally dismisses
                            // the progress dialog a second time, after the call below.
                            printResultError(functionCallbackName, PRINT_RESULT_NOT_CONFIGURED);
                            mainActivity.dismissProgressDialog();
                            return;
                        }

                        // Attached before init so that initCompleted can be reported; the
                        // printer's results become callback(2, 'reason' , 'code') on failure and
                        // callback(0) on success.
                        printer.setPrinterListener(new PrinterListener() {
                            @Override
                            public void initCompleted(Printer printer) {
                                Log.i(TAG, "Printer init completed");
                                if (reportStatusUpdates) {
                                    reportPrintStatus(jobId, PRINT_INIT_COMPLETED, additionalData);
                                }
                            }

                            @Override
                            public void printFailed(PrinterListener.FailureReason reason, String vendorReasonCode, String vendorReasonDescription) {
                                Log.i(TAG, "printFailed, reason : " + reason.toString());
                                // Both strings are escaped because they sit between single quotes
                                // in the script; a null vendor code becomes the text null.
                                workflowAppWebView.runJavascript(functionCallbackName + "(" + PRINT_RESULT_FAILED + ", '"
                                        + escapeJsString(reason.toString()) + "' , '" + escapeJsString(vendorReasonCode) + "' )");
                                if (reportStatusUpdates) {
                                    reportPrintStatus(jobId, PRINT_RESULT_FAILED, vendorReasonCode, vendorReasonDescription, additionalData);
                                }
                            }

                            @Override
                            public void printSuccess() {
                                Log.i(TAG, "printSuccess");
                                workflowAppWebView.runJavascript(functionCallbackName + "(" + PRINT_RESULT_SUCCESS + ")");
                                if (reportStatusUpdates) {
                                    reportPrintStatus(jobId, PRINT_RESULT_SUCCESS, additionalData);
                                }
                            }
                        });

                        printer.init();

                        // Mode names match case-sensitively: "ROLL" selects roll mode, while null,
                        // "roll" or any other text keeps the default mode.
                        Printer.PrintMode mode = Printer.PrintMode.PRINT_MODE_DEFAULT;
                        if(printMode != null) {
                            switch (printMode) {
                                case "PAGE":
                                    mode = Printer.PrintMode.PRINT_MODE_PAGE;
                                    break;
                                case "ROLL":
                                    mode = Printer.PrintMode.PRINT_MODE_ROLL;
                                    break;
                                case "DEFAULT":
                                    mode = Printer.PrintMode.PRINT_MODE_DEFAULT;
                                    break;
                            }
                        }

                        Log.v(TAG, "print mode: " + mode);

                        printer.setPrintMode(mode);
                        printer.print(textToPrint);

                        return;
                    }
                } catch (IOException e) {
                    // Errors from connecting, opening the streams, init or print all end the job
                    // the same way: an error report when updates are on, then callback(1).
                    Log.w(TAG, "Print failed", e);
                    if (reportStatusUpdates) {
                        reportPrintStatus(jobId, PRINT_RESULT_ERROR, additionalData);
                    }
                    printResultError(functionCallbackName, PRINT_RESULT_ERROR);
                    return;
                } catch (PrinterException e) {
                    Log.w(TAG, "Print failed", e);
                    if (reportStatusUpdates) {
                        reportPrintStatus(jobId, PRINT_RESULT_ERROR, additionalData);
                    }
                    printResultError(functionCallbackName, PRINT_RESULT_ERROR);
                    return;
                } finally {
                    // Runs after the success, not-configured and error paths alike; closing the
                    // socket ends the printer connection, and a failure to close is only logged.
                    mainActivity.dismissProgressDialog();

                    try {
                        if (socket != null) {
                            Log.d(TAG, "closing bluetooth socket...");
                            socket.close();
                        }
                        else {
                            Log.w(TAG, "Bluetooth socket is null");
                        }
                    }
                    catch (IOException e) {
                        Log.w(TAG, "Exception while closing printer connection", e);
                    }
                }
            }
        }).start();
    }

    @JavascriptInterface
    public void printAndReport(final String jobId,
                               final boolean reportStatusUpdates,
                               final String textToPrint,
                               final String functionCallbackName,
                               final String additionalData) {

        printAndReport(jobId, reportStatusUpdates, textToPrint, functionCallbackName, additionalData, null);
    }

    @JavascriptInterface
    public void print(final String textToPrint, final String functionCallbackName) {
        printAndReport(null, false, textToPrint, functionCallbackName, null, null);
    }

    /**
     * This method is needed within the WebView context, so that the user receive a feedback even if the method has been called
     * within a runnable.
     */
    final void printResultError(final String functionCallbackName, final int errorCode) {

        // running on main thread since webview must be accessed from the main thread.
        MainActivity mainActivity = (MainActivity) ActivityRegister
                .getActivity(MainActivity.class);

        // Posts callback(code), for example callback(1), onto the UI thread so that it can be
        // triggered from the worker thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                workflowAppWebView
                        .runJavascript(functionCallbackName + "("
                                + errorCode + ")");
            }
        });
    }

    /**
     * Returns null when the user declines to enable Bluetooth or no printer address is saved.
     * Returns a simulated printer without touching the socket when the device has no Bluetooth
     * adapter. Connect failures surface as IOException.
     */
    private Printer setupPrinter() throws
            IOException, PrinterException {

        Context context = workflowAppWebView.getContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter != null) {

            // Asks again after each trip to Bluetooth settings, until the adapter reports enabled
            // or the user declines.
            while (!adapter.isEnabled()) {
                final DialogFactory.BlockingConfirmDialog confirmDialog = new DialogFactory.BlockingConfirmDialog(mainActivity);
                if(confirmDialog.confirm(R.string.dialogBluetoothDisableTitle,
                        R.string.dialogBluetoothDisableMessage)) {
                    Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    mainActivity.openSettings(settingsIntent);
                } else {
                    Log.w(TAG, "print adapter not enabled !");
                    return null;
                }
            }
            Log.v(TAG, "adpater enabled");

            String printerAddress = sharedPrefs.getString("printer_address", null);

            if (printerAddress == null || printerAddress.isEmpty()) {
                Log.w(TAG, "printer address is null or empty");
                return null;
            }

            // Discovery is cancelled both before and after the socket is created because an active
            // scan slows the connection. The saved address must be a valid hardware address string
            // for getRemoteDevice.
            adapter.cancelDiscovery();
            BluetoothDevice printerBluetoothDevice = adapter.getRemoteDevice(printerAddress);

            socket = printerBluetoothDevice.createInsecureRfcommSocketToServiceRecord(BLUETOOTH_SERIAL_UUID);
            adapter.cancelDiscovery();

            Log.v(TAG, "call connect");
            // Blocks until the link is up, or throws IOException, which reaches the worker's catch
            // block.
            socket.connect();

            Log.v(TAG, "connected device name: " + printerBluetoothDevice.getName());
            Log.v(TAG, "connected device address: " + printerBluetoothDevice.getAddress());

            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();

            // The first two address prefixes each select their own printer class; any other
            // address falls back to the class built in the else branch.
            if(printerBluetoothDevice.getAddress().startsWith("00:0B:5D")) {
                Log.v(TAG, "Printer address matches Fujitsu vendor OUI");
                printer = new FujitsuPrinter(inputStream, outputStream);
            } else if(printerBluetoothDevice.getAddress().startsWith("00:19:0E")) {
                Log.v(TAG, "printer address matches TSC vendor OUI");
                printer = new TSCPrinter(inputStream, outputStream);
            } else {
                printer = new BrotherPrinter(inputStream, outputStream);
            }
        } else {
            printer = new SimulatedPrinter();
        }

        return printer;
    }

    /**
     * Shorthand for reports that carry no vendor reason code or description.
     */
    final void reportPrintStatus(String jobId, int printStatus, Object additionalData) {
        reportPrintStatus(jobId, printStatus, null, null, additionalData);
    }

    /**
     * Builds a report payload and hands it to the service connection with the stored delivery
     * settings in session mode; the listener ignores both outcomes, so delivery results never
     * reach the page.
     */
    final void reportPrintStatus(String jobId, int printStatus, String vendorReasonCode, String vendorReasonDescription, Object additionalData) {
        PrintReportPayload payload = new PrintReportPayload();
        payload.setJobId(jobId);
        // The cast requires additionalData to be a String or null.
        payload.setAdditionalData((String) additionalData);
        payload.setPrintStatus(printStatus);
        payload.setVendorReasonCode(vendorReasonCode);
        payload.setVendorReasonDescription(vendorReasonDescription);

        CommsManagerListener<Payload> listener = new CommsManagerListener<Payload>() {
            @Override
            public void onRequestSuccess(Payload responsePayload) {
            }

            @Override
            public void onRequestFailure(CommsException exception) {
            }
        };

        try {
            this.serviceConnection.sendMessageAndRetry(payload,
                    getAppId(),
                    listener,
                    maxNumberOfRetries,
                    maxLifetime,
                    persistent,
                    sendOnlyOnWifi,
                    MessageHandler.Mode.SESSION);
        }
        catch (MobileWorkerServiceConnectionBase.ServiceDisconnectedException e) {
            // When the service is disconnected, the report is dropped after logging; the result
            // already sent to the page is unaffected.
            Log.e(TAG, "Cannot send message !", e);
        }
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

}
