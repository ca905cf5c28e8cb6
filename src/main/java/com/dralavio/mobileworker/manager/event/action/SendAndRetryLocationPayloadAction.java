package com.dralavio.mobileworker.manager.event.action;

import android.location.Location;
import android.util.Log;

import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.manager.location.MwLocationManager;
import com.dralavio.mobileworker.manager.track.TrackPayloadFactory;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

/**
 * Queues the last known location as a TrackPayload (TrackPayloadFactory), retried until
 * delivered, as SendAndRetryPayloadAction does. Parameters (Strings): "maxRetries",
 * "maxLifetime" (required), "persistent", "wifiOnly" (optional) as in SendAndRetryPayloadAction,
 * and
 * - "mode" (optional): "fine" (GPS) or "coarse" (network); any other value or none takes the
 *   newer fix of both, as the "location" data provider reads it.
 * Without a fix nothing is sent. No "message" is read.
 */
public class SendAndRetryLocationPayloadAction extends SendAndRetryPayloadAction {

	private static final String TAG = "SendAndRetryLocationPayloadAction";

	private static final String MODE = "mode";

	private MwLocationManager.Mode mode = MwLocationManager.Mode.FALLBACK;

	public SendAndRetryLocationPayloadAction(Map<String, Object> properties, String appId) throws ActionParameterException {
		super(properties, appId, false);

		String modeName = String.valueOf((String) properties.get(MODE));
		if (modeName.equals("coarse")) {
			mode = MwLocationManager.Mode.COARSE;
		} else if (modeName.equals("fine")) {
			mode = MwLocationManager.Mode.FINE;
		}
	}

	@Override
	protected Payload buildPayload(MobileWorkerService mobileWorkerService) {
		Location location = mobileWorkerService.getMwLocationManager().getLastLocation(mode);
		if (location == null) {
			Log.w(TAG, "location is null");
		}
		return TrackPayloadFactory.buildLocationPayload(location);
	}
}
