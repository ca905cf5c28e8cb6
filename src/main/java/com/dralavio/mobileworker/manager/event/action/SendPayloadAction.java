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
 * Posts a payload once, now, to the session queue of the app that registered the action.
 * Parameter (a String):
 * - "message" (required): the payload as JSON, with its "@type", as MwComms.sendMessage takes it.
 * The payload is built anew at each execution.
 */
public class SendPayloadAction extends Action {

	private static final String TAG = "SendPayloadAction";

	private static final String MESSAGE = "message";

	private String message;

	public SendPayloadAction(Map<String, Object> properties, String appId) throws ActionParameterException {
		super(properties, appId);

		if (properties.containsKey(MESSAGE)) {
			message = (String) properties.get(MESSAGE);
		} else {
			throw new ActionParameterException(MESSAGE);
		}
	}

	@Override
	public void execute(MobileWorkerService mobileWorkerService) {
		Log.i(TAG, "execute !");
		try {
			Payload payload = buildPayload(mobileWorkerService);
			mobileWorkerService.getCommsManager().postSessionMessage(payload, workflowAppId, new CommsManagerListener<Payload>() {

				@Override
				public void onRequestSuccess(Payload response) {
					Log.v(TAG, "postSessionMessage - onRequestSuccess");
				}

				@Override
				public void onRequestFailure(CommsException exception) {
					Log.w(TAG, "postSessionMessage - onRequestFailure", exception);
				}
			});
		} catch (JsonSyntaxException jsonSyntaxException) {
			Log.w(TAG, "Unable to deserialize Json : " + jsonSyntaxException.getMessage());
		}
	}

	/**
	 * Builds the payload to send at each execution.
	 */
	protected Payload buildPayload(MobileWorkerService mobileWorkerService) {
		return JsonUtils.buildPayload(new ByteArrayInputStream(message.getBytes()));
	}
}
