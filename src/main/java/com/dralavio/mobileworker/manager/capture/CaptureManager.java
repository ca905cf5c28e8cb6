/*
 * Declares the capture contract. Audio and video capture are started with a size and time limit,
 * and each start or stop reports through a CaptureListener. Callers can read the current
 * RecordingState, the recorded media ids and the MediaFileBuffer.
 */
package com.dralavio.mobileworker.manager.capture;

import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.manager.Manager;

import java.util.List;

public interface CaptureManager extends Manager {
    List<String> getRecordedMediaIds(boolean includeVolatile);
    MediaFileBuffer getRecordingMediaBuffer();
    void populatePayload(Payload payload, boolean addVideos);

    void stopMediaCapture(CaptureListener listener);
    void startAudioCapture(CaptureListener listener, int maxRecTime, int audioBufferSize, boolean cyclicAudio);
    void startVideoCapture(CaptureListener listener, int maxRecTime, int videoBufferSize, CameraSelection cameraSelection, CaptureQuality captureQuality);
    RecordingState getState();

    void resetState();
}
