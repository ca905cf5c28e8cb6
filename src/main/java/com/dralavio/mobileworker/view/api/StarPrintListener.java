/*
 * Passes print events from a session-based printing path back to PrintApi. Each final event
 * dismisses the progress dialog and calls the page's JavaScript callback, and it also sends a
 * status report when reportStatusUpdates is set. An invalid session instead shows a blocking
 * alert, whose action, SessionExpiredAction, later reports the error and calls back.
 */
package com.dralavio.mobileworker.view.api;

import android.util.Log;

import com.dralavio.mobileworker.printing.PrinterListener;
import com.dralavio.mobileworker.starmobile.PrintListener;
import com.dralavio.mobileworker.utils.DialogFactory;

/**
 * Print listener for STAR Mobile printing that reports the results back to the web view.
 */
class StarPrintListener implements PrintListener {

    final PrintApi printApi;

    final String jobId;
    final String additionalData;
    final String functionCallbackName;
    final boolean reportStatusUpdates;

    StarPrintListener(final PrintApi printApi,
                      final String jobId,
                      final String additionalData,
                      final String functionCallbackName,
                      final boolean reportStatusUpdates
    ) {
        this.printApi = printApi;
        this.jobId = jobId;
        this.additionalData = additionalData;
        this.functionCallbackName = functionCallbackName;
        this.reportStatusUpdates = reportStatusUpdates;
    }

    @Override
    public void invalidSession() {
        // Dismissed before the alert so the progress dialog does not stay behind it; the job's
        // outcome is left to SessionExpiredAction.
        this.printApi.mainActivity.dismissProgressDialog();

        Log.w(PrintApi.TAG, "STAR Mobile credentials are invalid!");
        DialogFactory.displayBlockingAlertDialog(
                this.printApi.mainActivity,
                "STAR Mobile session has expired",
                "Please open Mobile Worker from within the STAR Mobile app in order to use the printer",
                new SessionExpiredAction(this));
    }

    @Override
    public void initCompleted() {
        Log.d(PrintApi.TAG, "printer init completed");
        if (reportStatusUpdates) {
            printApi.reportPrintStatus(jobId, PrintApi.PRINT_INIT_COMPLETED, additionalData);
        }
    }

    @Override
    public void printSuccess() {
        printApi.mainActivity.dismissProgressDialog();

        Log.i(PrintApi.TAG, "printSuccess");
        // The literals 0 here and 2 below equal PRINT_RESULT_SUCCESS and PRINT_RESULT_FAILED and
        // must change along with them.
        printApi.workflowAppWebView.runJavascript(functionCallbackName + "(0)");
        if (reportStatusUpdates) {
            printApi.reportPrintStatus(jobId, PrintApi.PRINT_RESULT_SUCCESS, additionalData);
        }
    }

    @Override
    public void printFailed(PrinterListener.FailureReason reason, String vendorReasonCode, String vendorReasonDescription) {
        printApi.mainActivity.dismissProgressDialog();

        Log.i(PrintApi.TAG, "printFailed, reason : " + reason.toString());
        printApi.workflowAppWebView.runJavascript(functionCallbackName + "(2, '"
                + escapeJsString(reason.toString()) + "' , '" + escapeJsString(vendorReasonCode) + "' )");
        if (reportStatusUpdates) {
            printApi.reportPrintStatus(jobId, PrintApi.PRINT_RESULT_FAILED, vendorReasonCode, vendorReasonDescription, additionalData);
        }
    }

    @Override
    public void printError() {
        printApi.mainActivity.dismissProgressDialog();

        // Unlike the other events, this sends its error report whether or not reportStatusUpdates
        // is set.
        printApi.reportPrintStatus(jobId, PrintApi.PRINT_RESULT_ERROR, additionalData);
        printApi.printResultError(functionCallbackName, PrintApi.PRINT_RESULT_ERROR);
    }

    /**
     * Same escaping as PrintApi's copy; both must agree so that callbacks look alike whichever
     * path did the printing.
     */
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
