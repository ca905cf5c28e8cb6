/*
 * Drives the capture manager of a MobileWorkerService built directly by Robolectric, without
 * AppHost, through one audio recording. Starting and stopping report the same media id to their
 * listeners in that order. While recording, the service holds a foreground notification and the id
 * is listed only when the in-progress ids are asked for. After the stop the id is listed as
 * finished and its attachment file exists. populatePayload then moves it into the payload's
 * attachment descriptors and out of the buffer.
 */
package com.dralavio.mobileworker.manager.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dralavio.mobileworker.common.model.comm.AttachmentDescriptor;
import com.dralavio.mobileworker.common.model.comm.ObjectPayload;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 27: an audio recording through the service's capture manager gives a media id that fills a payload's attachments. */
@RunWith(RobolectricTestRunner.class)
public class CaptureManagerImplTest {

    /**
     * Each listener callback appends its tag with the media id or failure reason, so the list
     * records the order and outcome of every callback.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void firebase() {
        // Clears any FirebaseApp left from an earlier test in the same JVM before initialising the
        // default one, so each test starts with a single default instance.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void recordingGivesMediaIdsAndFillsPayloadAttachments() {
        MobileWorkerService service = Robolectric.buildService(MobileWorkerService.class).create().get();
        CaptureManager captureManager = service.getCaptureManager();

        // The start listener has already run when this call returns, so results holds the media id
        // on the lines that follow.
        captureManager.startAudioCapture(listener("started"), 60, 2, false);
        assertEquals(RecordingState.RECORDING_AUDIO, captureManager.getState());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Strips the started prefix written by the listener to recover the bare id.
        String id = results.get(0).substring("started ".length());
        assertEquals(Collections.singletonList(id), captureManager.getRecordedMediaIds(true));
        assertTrue(captureManager.getRecordedMediaIds(false).isEmpty());

        captureManager.stopMediaCapture(listener("stopped"));
        // Both callbacks carry the same id, start before stop, and neither reported a failure.
        assertEquals(List.of("started " + id, "stopped " + id), results);
        assertEquals(RecordingState.NOT_RECORDING, captureManager.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once stopped, the id moves to the finished list, which was empty during the recording.
        assertEquals(Collections.singletonList(id), captureManager.getRecordedMediaIds(false));
        assertTrue(service.getInternalStorageManager().getAttachmentFile(id).exists());

        ObjectPayload payload = new ObjectPayload("report");
        captureManager.populatePayload(payload, false);
        List<String> attached = new ArrayList<>();
        for (AttachmentDescriptor descriptor : payload.getAttachmentDescriptors()) {
            attached.add(descriptor.getId());
        }
        assertEquals(Collections.singletonList(id), attached);
        // handed over for sending: the buffer no longer offers it
        assertTrue(captureManager.getRecordedMediaIds(true).isEmpty());
    }

    /**
     * Builds a listener that records each outcome under its tag, so one list shows which call
     * succeeded or failed and with which id or reason.
     */
    private CaptureListener listener(final String what) {
        return new CaptureListener() {
            @Override
            public void onSuccess(String mediaId) {
                results.add(what + " " + mediaId);
            }

            @Override
            public void onFailure(int reason) {
                results.add(what + " failed " + reason);
            }
        };
    }
}
