package com.dralavio.mobileworker.view.api;

/**
 * A noop runnable that does nothing
 */
class PrintApiNoopRunnable implements Runnable {

    final PrintApi printApi;

    PrintApiNoopRunnable(final PrintApi printApi) {
        this.printApi = printApi;
    }


    @Override
    public void run() {
        /* noop */
    }
}
