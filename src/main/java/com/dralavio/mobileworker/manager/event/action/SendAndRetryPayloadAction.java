package com.dralavio.mobileworker.manager.event.action;

import android.util.Log;

import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.manager.comms.CommsManagerListener;
import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * Queues a payload for the session queue of the app that registered the action, retried until
 * delivered. Parameters (Strings):
 * - "message" (required): the payload as JSON, with its "@type";
 * - "maxRetries" (required): the most delivery tries;
 * - "maxLifetime" (required): milliseconds after which an undelivered payload is dropped;
 * - "persistent" (optional, "true"/"false", default false): the queued payload survives a restart;
 * - "wifiOnly" (optional, "true"/"false", default false): delivered over wifi only.
 * The retry values are passed positionally, as ScheduledJob passes them.
 */
public class SendAndRetryPayloadAction extends Action {

	private static final String TAG = "SendAndRetryPayloadAction";

	static final String MESSAGE = "message";
	static final String MAX_RETRIES = "maxRetries";
	static final String MAX_LIFETIME = "maxLifetime";
	static final String PERSISTENT = "persistent";
	static final String WIFI_ONLY = "wifiOnly";

	private String message;
	private int maxRetries;
	private long maxLifetime;
	private boolean persistent;
	private boolean wifiOnly;

	public SendAndRetryPayloadAction(Map<String, Object> properties, String appId) throws ActionParameterException {
		this(properties, appId, true);
	}

	/**
	 * For subclasses that build their payload without a "message".
	 */
	protected SendAndRetryPayloadAction(Map<String, Object> properties, String appId, boolean withMessage) throws ActionParameterException {
		super(properties, appId);

		if (withMessage) {
			if (properties.containsKey(MESSAGE)) {
				message = (String) properties.get(MESSAGE);
			} else {
				throw new ActionParameterException(MESSAGE);
			}
		}
		if (properties.containsKey(MAX_RETRIES)) {
			maxRetries = Integer.valueOf((String) properties.get(MAX_RETRIES));
		} else {
			throw new ActionParameterException(MAX_RETRIES);
		}
		if (properties.containsKey(MAX_LIFETIME)) {
			maxLifetime = Long.valueOf((String) properties.get(MAX_LIFETIME));
		} else {
			throw new ActionParameterException(MAX_LIFETIME);
		}
		persistent = Boolean.valueOf((String) properties.get(PERSISTENT));
		wifiOnly = Boolean.valueOf((String) properties.get(WIFI_ONLY));
	}

	@Override
	public void execute(MobileWorkerService mobileWorkerService) {
		Log.i(TAG, "execute !");
		try {
			Payload payload = buildPayload(mobileWorkerService);
			if (payload == null) {
				Log.w(TAG, "No payload to send");
				return;
			}
			mobileWorkerService.getCommsManager().postSessionMessageAndRetry(payload, workflowAppId, new CommsManagerListener<Payload>() {

				@Override
				public void onRequestSuccess(Payload response) {
					Log.v(TAG, "postSessionMessageAndRetry - onRequestSuccess");
				}

				@Override
				public void onRequestFailure(CommsException exception) {
					Log.w(TAG, "postSessionMessageAndRetry - onRequestFailure", exception);
				}
			}, maxRetries, maxLifetime, persistent, wifiOnly);
		} catch (JsonSyntaxException jsonSyntaxException) {
			Log.w(TAG, "Unable to deserialize Json : " + jsonSyntaxException.getMessage());
		}
	}

	/**
	 * Builds the payload to send at each execution; null sends nothing.
	 */
	protected Payload buildPayload(MobileWorkerService mobileWorkerService) {
		return JsonUtils.buildPayload(new ByteArrayInputStream(message.getBytes()));
	}
}
