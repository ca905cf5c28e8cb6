/*
 * Stages a capture moves through, from idle to terminating.
 */
package com.dralavio.mobileworker.manager.capture;

public enum RecordingState {
    NOT_RECORDING, RECORDING_AUDIO, RECORDING_AUDIO_CYCLIC, RECORDING_VIDEO, TERMINATING
}
