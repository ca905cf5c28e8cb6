package com.dralavio.mobileworker.manager.capture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;

import com.dralavio.mobileworker.common.model.comm.AttachmentDescriptor;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.utils.CameraHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Records audio, or video from a camera, with MediaRecorder into the attachment folder, one
 * recording at a time, and keeps the finished recordings in a RecordingMediaBuffer. The service
 * stays in foreground mode while a recording runs.
 *
 * The int parameters follow the interface's names (MediaApi passes other values in these
 * places): maxRecTime is the longest duration of one recording in seconds (0 or less: no limit)
 * and the buffer size is the capacity of the audio or video buffer, in recordings. When a
 * cyclic audio recording reaches maxRecTime, the next one starts at once, so the audio buffer
 * holds the last recordings.
 */
public class CaptureManagerImpl implements CaptureManager, MediaRecorder.OnInfoListener {

    public static final String TAG = "CaptureManagerImpl";

    /** Failure reasons given to CaptureListener.onFailure. */
    public static final int FAILURE_BUSY = 1;
    public static final int FAILURE_RECORDER = 2;
    public static final int FAILURE_NOT_RECORDING = 3;
    public static final int FAILURE_NO_CAMERA = 4;

    /** QCIF, the frame size aimed at for CaptureQuality.VERY_LOW. */
    private static final int VERY_LOW_WIDTH = 176;
    private static final int VERY_LOW_HEIGHT = 144;

    private MobileWorkerService mobileWorkerService;

    private RecordingMediaBuffer mediaBuffer;

    private MediaRecorder mediaRecorder;

    private Camera camera;

    private volatile RecordingState state = RecordingState.NOT_RECORDING;

    private int maxRecTime;

    private long lastMediaTime;

    @Override
    public void initialize(MobileWorkerService service) {
        this.mobileWorkerService = service;
        this.mediaBuffer = new RecordingMediaBuffer(service.getInternalStorageManager());
    }

    @Override
    public synchronized void terminate() {
        if (mediaRecorder != null) {
            finishRecording(true);
        }
    }

    /**
     * The ids of the finished recordings, audio then video, oldest first. The media being
     * recorded is volatile: its file is still growing, so it is listed only with includeVolatile.
     */
    @Override
    public List<String> getRecordedMediaIds(boolean includeVolatile) {
        List<String> ids = new ArrayList<String>();
        for (MediaDescriptor media : mediaBuffer.getMediaBuffer(true)) {
            ids.add(media.getId());
        }
        for (MediaDescriptor media : mediaBuffer.getMediaBuffer(false)) {
            ids.add(media.getId());
        }
        MediaDescriptor recording = mediaBuffer.getCurrentlyRecordingMedia();
        if (includeVolatile && recording != null) {
            ids.add(recording.getId());
        }
        return ids;
    }

    @Override
    public MediaFileBuffer getRecordingMediaBuffer() {
        return mediaBuffer;
    }

    /**
     * Adds the finished audio recordings, and the video ones when addVideos is set, to the
     * payload's attachments and hands them over for sending: they leave the buffer.
     */
    @Override
    public void populatePayload(Payload payload, boolean addVideos) {
        Collection<AttachmentDescriptor> descriptors = new ArrayList<AttachmentDescriptor>();
        if (payload.getAttachmentDescriptors() != null) {
            descriptors.addAll(payload.getAttachmentDescriptors());
        }
        List<MediaDescriptor> medias = mediaBuffer.getMediaBuffer(true);
        if (addVideos) {
            medias.addAll(mediaBuffer.getMediaBuffer(false));
        }
        for (MediaDescriptor media : medias) {
            descriptors.add(new AttachmentDescriptor(media.getId()));
            mediaBuffer.setMediaToBeSent(media);
        }
        payload.setAttachmentDescriptors(descriptors);
    }

    /**
     * Stops the running recording; the listener gets its media id.
     */
    @Override
    public synchronized void stopMediaCapture(CaptureListener listener) {
        if (mediaRecorder == null) {
            listener.onFailure(FAILURE_NOT_RECORDING);
            return;
        }
        String mediaId = mediaBuffer.getCurrentlyRecordingMedia().getId();
        if (finishRecording(true)) {
            listener.onSuccess(mediaId);
        } else {
            listener.onFailure(FAILURE_RECORDER);
        }
    }

    /**
     * The listener gets the id of the started recording.
     */
    @Override
    public synchronized void startAudioCapture(CaptureListener listener, int maxRecTime, int audioBufferSize, boolean cyclicAudio) {
        if (state != RecordingState.NOT_RECORDING) {
            listener.onFailure(FAILURE_BUSY);
            return;
        }
        this.maxRecTime = maxRecTime;
        mediaBuffer.setAudioBufferCapacity(audioBufferSize);
        String mediaId = startAudioRecorder();
        if (mediaId == null) {
            listener.onFailure(FAILURE_RECORDER);
            return;
        }
        state = cyclicAudio ? RecordingState.RECORDING_AUDIO_CYCLIC : RecordingState.RECORDING_AUDIO;
        mobileWorkerService.putServiceInForegroundMode(CaptureManagerImpl.class);
        listener.onSuccess(mediaId);
    }

    /**
     * The listener gets the id of the started recording.
     */
    @Override
    public synchronized void startVideoCapture(CaptureListener listener, int maxRecTime, int videoBufferSize, CameraSelection cameraSelection, CaptureQuality captureQuality) {
        if (state != RecordingState.NOT_RECORDING) {
            listener.onFailure(FAILURE_BUSY);
            return;
        }
        this.maxRecTime = maxRecTime;
        mediaBuffer.setVideoBufferCapacity(videoBufferSize);
        try {
            camera = openCamera(cameraSelection);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot open camera", e);
        }
        if (camera == null) {
            listener.onFailure(FAILURE_NO_CAMERA);
            return;
        }
        String mediaId = generateMediaId(MediaDescriptor.MediaType.VIDEO);
        File file = mediaBuffer.createFileForCapture(MediaDescriptor.MediaType.VIDEO, mediaId);
        mediaRecorder = new MediaRecorder();
        try {
            CamcorderProfile profile = CamcorderProfile.get(captureQuality == CaptureQuality.HIGH
                    ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW);
            Camera.Parameters parameters = camera.getParameters();
            int width = (captureQuality == CaptureQuality.VERY_LOW) ? VERY_LOW_WIDTH : profile.videoFrameWidth;
            int height = (captureQuality == CaptureQuality.VERY_LOW) ? VERY_LOW_HEIGHT : profile.videoFrameHeight;
            // No video sizes of its own (null): the camera records at its preview sizes.
            List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
            Camera.Size size = CameraHelper.getOptimalVideoSize(parameters.getSupportedPreviewSizes(),
                    videoSizes != null ? videoSizes : parameters.getSupportedPreviewSizes(), width, height);
            if (size != null) {
                profile.videoFrameWidth = size.width;
                profile.videoFrameHeight = size.height;
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
            // A service has no view: the camera previews into a texture nobody shows.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(profile);
            startRecorder(file);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot start video capture", e);
            releaseRecorder();
            mediaBuffer.discardRecordingMedia();
            listener.onFailure(FAILURE_RECORDER);
            return;
        }
        state = RecordingState.RECORDING_VIDEO;
        mobileWorkerService.putServiceInForegroundMode(CaptureManagerImpl.class);
        listener.onSuccess(mediaId);
    }

    @Override
    public RecordingState getState() {
        return state;
    }

    /**
     * For a new login: stops any recording and drops the recordings of the previous session.
     */
    @Override
    public synchronized void resetState() {
        if (mediaRecorder != null) {
            finishRecording(true);
        }
        mediaBuffer.clearBuffers();
    }

    /**
     * The recorder stops by itself at maxRecTime; a cyclic audio capture then goes on in a new
     * recording.
     */
    @Override
    public synchronized void onInfo(MediaRecorder mr, int what, int extra) {
        if (what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || mr != mediaRecorder) {
            return;
        }
        boolean cyclic = (state == RecordingState.RECORDING_AUDIO_CYCLIC);
        finishRecording(!cyclic);
        if (cyclic) {
            if (startAudioRecorder() != null) {
                state = RecordingState.RECORDING_AUDIO_CYCLIC;
            } else {
                state = RecordingState.NOT_RECORDING;
                mobileWorkerService.putServiceInBackgroundMode(CaptureManagerImpl.class);
            }
        }
    }

    private String startAudioRecorder() {
        String mediaId = generateMediaId(MediaDescriptor.MediaType.AUDIO);
        File file = mediaBuffer.createFileForCapture(MediaDescriptor.MediaType.AUDIO, mediaId);
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            startRecorder(file);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot start audio capture", e);
            releaseRecorder();
            mediaBuffer.discardRecordingMedia();
            return null;
        }
        return mediaId;
    }

    private void startRecorder(File file) throws IOException {
        mediaRecorder.setOutputFile(file.getAbsolutePath());
        mediaRecorder.setMaxDuration(maxRecTime > 0 ? maxRecTime * 1000 : 0);
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.prepare();
        mediaRecorder.start();
    }

    /**
     * Stops the recorder and keeps the recording in the buffer; a recording that cannot be
     * stopped well holds no valid data and is dropped. With leaveForeground, the capture is over.
     */
    private boolean finishRecording(boolean leaveForeground) {
        state = RecordingState.TERMINATING;
        boolean stopped = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "Recording stopped without valid data", e);
            stopped = false;
        }
        releaseRecorder();
        if (stopped) {
            mediaBuffer.stoppedRecording();
        } else {
            mediaBuffer.discardRecordingMedia();
        }
        if (leaveForeground) {
            state = RecordingState.NOT_RECORDING;
            mobileWorkerService.putServiceInBackgroundMode(CaptureManagerImpl.class);
        }
        return stopped;
    }

    private void releaseRecorder() {
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        if (camera != null) {
            camera.lock();
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private static Camera openCamera(CameraSelection cameraSelection) {
        switch (cameraSelection) {
            case FRONT:
                return CameraHelper.getDefaultFrontFacingCameraInstance();
            case BACK:
                return CameraHelper.getDefaultBackFacingCameraInstance();
            default:
                return CameraHelper.getDefaultCameraInstance();
        }
    }

    /**
     * "audio_" or "video_" and the time in milliseconds, one more than the last id's at least, so
     * that a recording started in the same millisecond gets a file of its own.
     */
    private String generateMediaId(MediaDescriptor.MediaType type) {
        lastMediaTime = Math.max(System.currentTimeMillis(), lastMediaTime + 1);
        return type.name().toLowerCase() + "_" + lastMediaTime;
    }
}
