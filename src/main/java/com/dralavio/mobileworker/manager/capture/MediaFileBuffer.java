/*
 * Declares a store of captured media described by MediaDescriptor. It has separate audio and video
 * capacity setters, creates files for new captures, returns a buffer chosen by a boolean and can
 * clear its buffers.
 */
package com.dralavio.mobileworker.manager.capture;

import java.io.File;
import java.util.LinkedList;

public interface MediaFileBuffer {
    MediaDescriptor getCurrentlyRecordingMedia();
    void setVideoBufferCapacity(int capacity);
    void setAudioBufferCapacity(int capacity);
    File createFileForCapture(MediaDescriptor.MediaType type, String fileName);
    void stoppedRecording();
    LinkedList<MediaDescriptor> getMediaBuffer(boolean audio);
    boolean isMediaValid(String mediaFileName);
    void setMediaToBeSent(MediaDescriptor media);

    void clearBuffers();
}
