/*
 * Runs after the expired-session alert to end the pending print job: it always sends an error
 * report, even when status updates were not requested, and then calls the page's callback with
 * code 1.
 */
package com.dralavio.mobileworker.view.api;

/**
 * The action to execute when the session has expired
 */
class SessionExpiredAction implements Runnable {

    final StarPrintListener listener;

    SessionExpiredAction(final StarPrintListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.printApi.reportPrintStatus(
                listener.jobId,
                PrintApi.PRINT_RESULT_ERROR,
                listener.additionalData);
        listener.printApi.printResultError(
                listener.functionCallbackName,
                PrintApi.PRINT_RESULT_ERROR);

    }
}
