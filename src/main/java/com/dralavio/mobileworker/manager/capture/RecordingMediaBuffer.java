package com.dralavio.mobileworker.manager.capture;

import android.util.Log;

import com.dralavio.mobileworker.manager.storage.InternalStorageManager;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

/**
 * The MediaFileBuffer of CaptureManagerImpl. Each media file is the attachment file of its id
 * ("id.tmp" in the attachment folder of InternalStorageManager), so an id can go straight into
 * an AttachmentDescriptor. Finished recordings are kept per kind, oldest first; when a buffer
 * holds more than its capacity, the oldest media leave it and their files are deleted. A media
 * handed over with setMediaToBeSent leaves its buffer but keeps its file: the comms layer
 * deletes it once sent. Each buffer keeps one media until its capacity is set.
 */
public class RecordingMediaBuffer implements MediaFileBuffer {

    public static final String TAG = "RecordingMediaBuffer";

    private static final int DEFAULT_CAPACITY = 1;

    private static final String AUDIO_CONTENT_TYPE = "audio/mp4";

    private static final String VIDEO_CONTENT_TYPE = "video/mp4";

    private final InternalStorageManager storageManager;

    private final LinkedList<MediaDescriptor> audioBuffer = new LinkedList<MediaDescriptor>();

    private final LinkedList<MediaDescriptor> videoBuffer = new LinkedList<MediaDescriptor>();

    private int audioCapacity = DEFAULT_CAPACITY;

    private int videoCapacity = DEFAULT_CAPACITY;

    private MediaDescriptor currentlyRecordingMedia;

    public RecordingMediaBuffer(InternalStorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    public synchronized MediaDescriptor getCurrentlyRecordingMedia() {
        return currentlyRecordingMedia;
    }

    @Override
    public synchronized void setVideoBufferCapacity(int capacity) {
        videoCapacity = capacity;
        trim(videoBuffer, videoCapacity);
    }

    @Override
    public synchronized void setAudioBufferCapacity(int capacity) {
        audioCapacity = capacity;
        trim(audioBuffer, audioCapacity);
    }

    /**
     * Creates the (empty) attachment file of fileName, the media id, and makes it the media being
     * recorded.
     */
    @Override
    public synchronized File createFileForCapture(MediaDescriptor.MediaType type, String fileName) {
        File file = storageManager.createFileForTemporaryImage(fileName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Cannot create file " + file.getAbsolutePath(), e);
        }
        String contentType = (type == MediaDescriptor.MediaType.VIDEO) ? VIDEO_CONTENT_TYPE : AUDIO_CONTENT_TYPE;
        currentlyRecordingMedia = new MediaDescriptor(fileName, contentType, type);
        return file;
    }

    /**
     * The media being recorded is finished: it joins the buffer of its kind.
     */
    @Override
    public synchronized void stoppedRecording() {
        if (currentlyRecordingMedia == null) {
            return;
        }
        if (currentlyRecordingMedia.isVideo()) {
            videoBuffer.add(currentlyRecordingMedia);
            trim(videoBuffer, videoCapacity);
        } else {
            audioBuffer.add(currentlyRecordingMedia);
            trim(audioBuffer, audioCapacity);
        }
        currentlyRecordingMedia = null;
    }

    /**
     * Drops the media being recorded and its file, for a recording that failed.
     */
    public synchronized void discardRecordingMedia() {
        if (currentlyRecordingMedia != null) {
            deleteFile(currentlyRecordingMedia);
            currentlyRecordingMedia = null;
        }
    }

    /**
     * Returns a copy, so callers may hand media over while iterating it.
     */
    @Override
    public synchronized LinkedList<MediaDescriptor> getMediaBuffer(boolean audio) {
        return new LinkedList<MediaDescriptor>(audio ? audioBuffer : videoBuffer);
    }

    /**
     * A media is valid while one of the buffers holds it.
     */
    @Override
    public synchronized boolean isMediaValid(String mediaFileName) {
        return find(audioBuffer, mediaFileName) != null || find(videoBuffer, mediaFileName) != null;
    }

    @Override
    public synchronized void setMediaToBeSent(MediaDescriptor media) {
        audioBuffer.remove(media);
        videoBuffer.remove(media);
    }

    @Override
    public synchronized void clearBuffers() {
        trim(audioBuffer, 0);
        trim(videoBuffer, 0);
    }

    private void trim(LinkedList<MediaDescriptor> buffer, int capacity) {
        while (buffer.size() > Math.max(capacity, 0)) {
            deleteFile(buffer.removeFirst());
        }
    }

    private void deleteFile(MediaDescriptor media) {
        File file = storageManager.getAttachmentFile(media.getId());
        if (!file.delete()) {
            Log.w(TAG, "Couldn't delete file: " + file.getAbsolutePath());
        }
    }

    private static MediaDescriptor find(LinkedList<MediaDescriptor> buffer, String id) {
        for (MediaDescriptor media : buffer) {
            if (media.getId().equals(id)) {
                return media;
            }
        }
        return null;
    }
}
