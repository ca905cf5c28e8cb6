package com.dralavio.mobileworker.manager.event.action;

import android.util.Log;

import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.manager.capture.CameraSelection;
import com.dralavio.mobileworker.manager.capture.CaptureListener;
import com.dralavio.mobileworker.manager.capture.CaptureManager;
import com.dralavio.mobileworker.manager.capture.CaptureQuality;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

/**
 * Records a video for a set duration, then posts a payload once, now, with the recorded media
 * as its attachments (CaptureManager.populatePayload, videos included) to the session queue of
 * the app. Parameters (Strings):
 * - "message" (required): the payload as JSON, with its "@type";
 * - "duration" (required): milliseconds of video, as AlarmAction's duration;
 * - "bufferSize" (required): how many videos the buffer keeps;
 * - "camera" (optional): DEFAULT, FRONT or BACK, default DEFAULT;
 * - "quality" (optional): HIGH, LOW or VERY_LOW, default LOW as in MwMedia.
 * Nothing is sent when the capture cannot start or stop.
 */
public class StartVideoCaptureAndSendPayloadAction extends SendPayloadAction {

	private static final String TAG = "StartVideoCaptureAndSendPayloadAction";

	private static final String DURATION = "duration";

	private long duration;
	private int bufferSize;
	private CameraSelection camera;
	private CaptureQuality quality;

	public StartVideoCaptureAndSendPayloadAction(Map<String, Object> properties, String appId) throws ActionParameterException {
		super(properties, appId);

		if (properties.containsKey(DURATION)) {
			duration = Long.valueOf((String) properties.get(DURATION));
		} else {
			throw new ActionParameterException(DURATION);
		}
		bufferSize = CaptureAction.readBufferSize(properties);
		camera = CaptureAction.readCamera(properties);
		quality = CaptureAction.readQuality(properties);
	}

	@Override
	public void execute(final MobileWorkerService mobileWorkerService) {
		Log.i(TAG, "execute !");
		final CaptureManager captureManager = mobileWorkerService.getCaptureManager();
		final CaptureListener stopListener = new CaptureListener() {

			@Override
			public void onSuccess(String mediaId) {
				Log.v(TAG, "video captured: " + mediaId);
				StartVideoCaptureAndSendPayloadAction.super.execute(mobileWorkerService);
			}

			@Override
			public void onFailure(int reason) {
				Log.w(TAG, "video capture could not stop: " + reason);
			}
		};
		// The duration, not maxRecTime (0: no limit), ends the recording.
		captureManager.startVideoCapture(new CaptureListener() {

			@Override
			public void onSuccess(String mediaId) {
				new Thread() {
					@Override
					public void run() {
						try {
							sleep(duration);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						captureManager.stopMediaCapture(stopListener);
					}
				}.start();
			}

			@Override
			public void onFailure(int reason) {
				Log.w(TAG, "video capture failed: " + reason);
			}
		}, 0, bufferSize, camera, quality);
	}

	@Override
	protected Payload buildPayload(MobileWorkerService mobileWorkerService) {
		Payload payload = super.buildPayload(mobileWorkerService);
		mobileWorkerService.getCaptureManager().populatePayload(payload, true);
		return payload;
	}
}
