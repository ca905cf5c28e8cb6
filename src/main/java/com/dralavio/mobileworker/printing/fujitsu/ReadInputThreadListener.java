/*
 * Callback pair for received input bytes and for exceptions met while reading.
 */
package com.dralavio.mobileworker.printing.fujitsu;

interface ReadInputThreadListener {
    void processInput(byte[] buffer, int len);

    void exceptionEncountered(Exception e);
}
