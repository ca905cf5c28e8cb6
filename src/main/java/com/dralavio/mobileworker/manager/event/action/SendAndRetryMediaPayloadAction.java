package com.dralavio.mobileworker.manager.event.action;

import android.util.Log;

import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

/**
 * Queues a payload with the recorded media as its attachments (CaptureManager.populatePayload),
 * retried until delivered, as SendAndRetryPayloadAction does. Parameters (Strings): those of
 * SendAndRetryPayloadAction ("message", "maxRetries", "maxLifetime" required; "persistent",
 * "wifiOnly" optional) and
 * - "addVideos" (optional, "true"/"false", default false): attach the recorded videos too, not
 *   only the audio recordings.
 * As with MwComms.sendMessageAndRetryPopulatedWithCapturedMedia, nothing is sent when no media
 * was attached.
 */
public class SendAndRetryMediaPayloadAction extends SendAndRetryPayloadAction {

	private static final String TAG = "SendAndRetryMediaPayloadAction";

	private static final String ADD_VIDEOS = "addVideos";

	private boolean addVideos;

	public SendAndRetryMediaPayloadAction(Map<String, Object> properties, String appId) throws ActionParameterException {
		super(properties, appId);

		addVideos = Boolean.valueOf((String) properties.get(ADD_VIDEOS));
	}

	@Override
	protected Payload buildPayload(MobileWorkerService mobileWorkerService) {
		Payload payload = super.buildPayload(mobileWorkerService);
		mobileWorkerService.getCaptureManager().populatePayload(payload, addVideos);
		if (payload.getAttachmentDescriptors() == null || payload.getAttachmentDescriptors().isEmpty()) {
			Log.w(TAG, "No attachment was added to the payload, it will not be sent");
			return null;
		}
		return payload;
	}
}
