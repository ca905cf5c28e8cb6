/*
 * Receives a capture's outcome: a media id, or an int failure reason.
 */
package com.dralavio.mobileworker.manager.capture;

public interface CaptureListener {
    void onSuccess(String mediaId);
    void onFailure(int reason);
}
