/*
 * Receives each accepted string, called once per passing line.
 */
package com.dralavio.mobileworker.activity.ocr;

public interface TextDetectedListener {
    void onTextDetected(String vrn);
}
