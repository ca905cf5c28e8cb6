/*
 * Callback passed to BTComm by startPrinter; FujitsuPrinter implements it for printer messages.
 */
package com.dralavio.mobileworker.printing.fujitsu;

interface MessageListener {
    void handleMessage(int type, int message, byte[] data);
}
