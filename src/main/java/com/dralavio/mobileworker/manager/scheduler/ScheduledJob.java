/*
 * Runs one pass of a scheduled job. process builds a DataPayload stamped with the current time and
 * adds an optional extra payload parsed from JSON text. Each data provider named in the config
 * then fills the payload, and the result is posted as a session message through the comms manager
 * reached via the scheduler manager. The job is serializable so it can be stored, but the
 * scheduler manager reference is transient, so setSchedulerManager must be called after
 * deserialization and before process.
 */
package com.dralavio.mobileworker.manager.scheduler;

import android.util.Log;

import com.dralavio.mobileworker.common.model.comm.DataPayload;
import com.dralavio.mobileworker.common.model.comm.ObjectPayload;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.manager.comms.CommsManagerListener;
import com.dralavio.mobileworker.service.DataProvider;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Map;

public class ScheduledJob implements Serializable {

	private static final long serialVersionUID = 4987329240927662907L;
	private static final String TAG = "ScheduledJob";
	/**
	 * Static and not final, so it acts as a shared default for the sendOnlyOnWifi value of each
	 * newly built job.
	 */
	private static boolean SEND_ONLY_ON_WIFI_DEFAULT = false;

	/**
	 * Keyed by data provider name; each value is the request map handed to that provider's
	 * populatePayload.
	 */
	private Map<String, Map<String, Object>> scheduledMessageDataConfig;
	private String workflowAppId;
	private String extraPayloadString;
	/**
	 * Not serialized, so it is null after deserialization until setSchedulerManager is called.
	 */
	private transient SchedulerManagerImpl schedulerManager;
	/**
	 * Absolute time in epoch milliseconds; process refuses to run from this moment on.
	 */
	private long endTimestamp;
	private int maxNumberOfRetries;
	private int maxLifetime;
	private boolean persistent;
	private boolean sendOnlyOnWifi;

	public ScheduledJob(SchedulerManagerImpl schedulerManager) {
		super();
		this.schedulerManager = schedulerManager;
		this.sendOnlyOnWifi = SEND_ONLY_ON_WIFI_DEFAULT;
	}

	/**
	 * Returns false once the job has expired, and true after handing the payload to the comms
	 * manager; true does not mean the message was delivered.
	 */
	public boolean process() {
		Log.v(TAG, "process scheduled job");
		// The comparison is inclusive: with an endTimestamp of 1000 and a current time of 1000,
		// the job is already expired.
		if (System.currentTimeMillis() >= endTimestamp) {
			Log.v(TAG, "job is expired");
			return false;
		}
		DataPayload myPayload = new DataPayload();
		myPayload.setCreationTime(System.currentTimeMillis());
		if (extraPayloadString != null) {
			// The string is turned into bytes with the platform default charset, and the parsed
			// payload is cast to ObjectPayload.
			ObjectPayload extraPayload = (ObjectPayload) JsonUtils.buildPayload(new ByteArrayInputStream(extraPayloadString.getBytes()));
			myPayload.setExtraPayload(extraPayload);
		}

		// The config must be non-null here; names with no registered provider are logged and
		// skipped, and the rest are still applied.
		for (Map.Entry<String, Map<String, Object>> dataObject : scheduledMessageDataConfig.entrySet()) {
			String dataName = dataObject.getKey();
			Map<String, Object> dataRequest = dataObject.getValue();
			DataProvider dataProvider = schedulerManager.getDataProviderRegister().getDataProvider(dataName);
			if (dataProvider != null) {
				dataProvider.populatePayload(myPayload, dataRequest);
			} else {
				Log.w(TAG, "schedule - cannot find data provider for data name : " + dataName);
			}
		}

		// The listener only logs, so the outcome of the send is not reported back to process or
		// its caller.
		CommsManagerListener<Payload> listener = new CommsManagerListener<Payload>() {

			@Override
			public void onRequestSuccess(Payload payload) {
				Log.v(TAG, "scheduled job - onRequestSuccess payload=" + (payload != null ? payload.getId() : "none"));
			}

			@Override
			public void onRequestFailure(CommsException error) {
				Log.w(TAG, "scheduled job - onRequestFailure");
			}
		};

		// Only the retry path uses maxLifetime, persistent and sendOnlyOnWifi; with zero or
		// negative retries the message is posted once and those settings are ignored, while 3
		// retries takes this path.
		if (maxNumberOfRetries > 0) {
			schedulerManager.getCommsManager().postSessionMessageAndRetry(myPayload, workflowAppId, listener, maxNumberOfRetries, maxLifetime, persistent,
					sendOnlyOnWifi);
		} else {
			schedulerManager.getCommsManager().postSessionMessage(myPayload, workflowAppId, listener);
		}

		return true;
	}

	/**
	 * Must be called after deserialization, because the manager is not serialized and process
	 * needs it to reach the provider register and the comms manager.
	 */
	public void setSchedulerManager(SchedulerManagerImpl schedulerManager) {
		this.schedulerManager = schedulerManager;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public Map<String, Map<String, Object>> getScheduledMessageDataConfig() {
		return scheduledMessageDataConfig;
	}

	public void setScheduledMessageDataConfig(Map<String, Map<String, Object>> scheduledMessageDataConfig) {
		this.scheduledMessageDataConfig = scheduledMessageDataConfig;
	}

	public String getExtraPayloadString() {
		return extraPayloadString;
	}

	public void setExtraPayloadString(String extraPayloadString) {
		this.extraPayloadString = extraPayloadString;
	}

	public String getWorkflowAppId() {
		return workflowAppId;
	}

	public void setWorkflowAppId(String workflowAppId) {
		this.workflowAppId = workflowAppId;
	}

	public int getMaxNumberOfRetries() {
		return maxNumberOfRetries;
	}

	public void setMaxNumberOfRetries(int maxNumberOfRetries) {
		this.maxNumberOfRetries = maxNumberOfRetries;
	}

	public int getMaxLifetime() {
		return maxLifetime;
	}

	public void setMaxLifetime(int maxLifetime) {
		this.maxLifetime = maxLifetime;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public void setSendOnlyOnWifi(boolean sendOnlyOnWifi) {
		this.sendOnlyOnWifi = sendOnlyOnWifi;
	}

}
