package com.dralavio.mobileworker.manager.event.action;

import android.util.Log;

import com.dralavio.mobileworker.manager.capture.CameraSelection;
import com.dralavio.mobileworker.manager.capture.CaptureListener;
import com.dralavio.mobileworker.manager.capture.CaptureQuality;
import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.view.api.MediaApi;

import java.util.Map;

/**
 * Starts an audio or video capture (CaptureManager). The recording stops at maxRecTime or when
 * the app stops it (MwMedia.stopMediaCapture). Parameters (Strings):
 * - "type" (required): "audio" or "video"; any other value captures nothing;
 * - "maxRecTime" (required): longest duration of one recording in seconds, 0 for no limit;
 * - "bufferSize" (required): how many recordings of that kind the buffer keeps;
 * - "cyclic" (optional, audio, "true"/"false", default false): a new recording follows each one
 *   that reaches maxRecTime, until stopped;
 * - "camera" (optional, video): DEFAULT, FRONT or BACK, default DEFAULT;
 * - "quality" (optional, video): HIGH, LOW or VERY_LOW, default LOW as in MwMedia.
 */
public class CaptureAction extends Action {

	private static final String TAG = "CaptureAction";

	private static final String TYPE = "type";
	private static final String MAX_REC_TIME = "maxRecTime";
	static final String BUFFER_SIZE = "bufferSize";
	private static final String CYCLIC = "cyclic";
	private static final String CAMERA = "camera";
	private static final String QUALITY = "quality";

	private static final String TYPE_AUDIO = "audio";
	private static final String TYPE_VIDEO = "video";

	private String type;
	private int maxRecTime;
	private int bufferSize;
	private boolean cyclic;
	private CameraSelection camera;
	private CaptureQuality quality;

	public CaptureAction(Map<String, Object> properties, String appId) throws ActionParameterException {
		super(properties, appId);

		if (properties.containsKey(TYPE)) {
			type = String.valueOf((String) properties.get(TYPE));
		} else {
			throw new ActionParameterException(TYPE);
		}
		if (properties.containsKey(MAX_REC_TIME)) {
			maxRecTime = Integer.valueOf((String) properties.get(MAX_REC_TIME));
		} else {
			throw new ActionParameterException(MAX_REC_TIME);
		}
		bufferSize = readBufferSize(properties);
		cyclic = Boolean.valueOf((String) properties.get(CYCLIC));
		camera = readCamera(properties);
		quality = readQuality(properties);
	}

	@Override
	public void execute(MobileWorkerService mobileWorkerService) {
		Log.i(TAG, "execute !");
		CaptureListener listener = new CaptureListener() {

			@Override
			public void onSuccess(String mediaId) {
				Log.v(TAG, "capture started: " + mediaId);
			}

			@Override
			public void onFailure(int reason) {
				Log.w(TAG, "capture failed: " + reason);
			}
		};
		if (type.equals(TYPE_AUDIO)) {
			mobileWorkerService.getCaptureManager().startAudioCapture(listener, maxRecTime, bufferSize, cyclic);
		} else if (type.equals(TYPE_VIDEO)) {
			mobileWorkerService.getCaptureManager().startVideoCapture(listener, maxRecTime, bufferSize, camera, quality);
		}
	}

	static int readBufferSize(Map<String, Object> properties) throws ActionParameterException {
		if (!properties.containsKey(BUFFER_SIZE)) {
			throw new ActionParameterException(BUFFER_SIZE);
		}
		return Integer.valueOf((String) properties.get(BUFFER_SIZE));
	}

	static CameraSelection readCamera(Map<String, Object> properties) throws ActionParameterException {
		try {
			return CameraSelection.valueOf(properties.containsKey(CAMERA)
					? (String) properties.get(CAMERA) : CameraSelection.DEFAULT.name());
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new ActionParameterException(CAMERA);
		}
	}

	static CaptureQuality readQuality(Map<String, Object> properties) throws ActionParameterException {
		try {
			return CaptureQuality.valueOf(properties.containsKey(QUALITY)
					? (String) properties.get(QUALITY) : MediaApi.DEFAULT_VIDEO_QUALITY);
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new ActionParameterException(QUALITY);
		}
	}
}
