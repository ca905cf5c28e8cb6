/*
 * Lets page script schedule repeating messages, set, read and cancel alarms, and register
 * event-action pairs, with most requests tagged by the calling app's id. Short overloads fill
 * defaults and delegate to the fullest form. JSON text from script is parsed into maps with
 * JsonUtils before it reaches the scheduler or event manager on the service connection.
 * popGoneOffAlarm returns an alarm as JSON, while removeLastGoneOffAlarm is a separate call on the
 * scheduler.
 */
package com.dralavio.mobileworker.view.api;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.manager.scheduler.Alarm;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class BackgroundServiceApi extends AbstractMobileWorkerApi {

	public BackgroundServiceApi(WorkflowAppWebView workflowAppWebView) {
		super(workflowAppWebView);
	}

	@JavascriptInterface
	public String schedule(int everyMilliseconds, long startingAt, String messageConfigJson, String message){
		// Delegates with startingTime and endingTime both 0 and with allDays and fast both false.
		return schedule(everyMilliseconds, startingAt, messageConfigJson, message, 0, 0, false, false);
	}

	@JavascriptInterface
	public String schedule(int everyMilliseconds, long startingAt, String messageConfigJson, String message, int startingTime, int endingTime, boolean allDays) {
		// Same call as the fullest form, with fast set to false.
		return schedule(everyMilliseconds, startingAt, messageConfigJson, message, startingTime, endingTime, allDays, false);
	}

	@JavascriptInterface
	public String schedule(int everyMilliseconds, long startingAt, String messageConfigJson, String message, int startingTime, int endingTime, boolean allDays, boolean fast) {
		String messageToSend = null;
		// A null or empty message both become null before scheduling; the null check comes first,
		// so equals is never called on null.
		if (message != null && !message.equals("")) {
			messageToSend = message;
		}

		// messageConfigJson must not be null, since getBytes is called on it. It is parsed into a
		// map of named maps for the scheduler.
		Map<String, Map<String, Object>> configMaps = JsonUtils.buildScheduledMessageConfig(new ByteArrayInputStream(messageConfigJson.getBytes()));
		// The scheduler's string result goes back to script unchanged, and getAppId ties the job
		// to the calling app.
		return serviceConnection.getSchedulerManager().schedule(everyMilliseconds, startingAt, configMaps, messageToSend, getAppId(), startingTime, endingTime, allDays, fast);
	}

	@JavascriptInterface
	public void cancelScheduledJob(String jobId) {
		// The caller's app id goes with the job id, so the scheduler knows which app asks for the
		// cancel.
		serviceConnection.getSchedulerManager().cancelScheduledJob(jobId, getAppId());
	}

	@JavascriptInterface
	public String setAlarm(long time, String alarmType, String alarmFamily, String jsonData){
		// Delegates with fast set to false.
		return setAlarm(time, alarmType, alarmFamily, jsonData, false);
	}

	@JavascriptInterface
	public String setAlarm(long time, String alarmType, String alarmFamily, String jsonData, boolean fast) {
		return serviceConnection.getSchedulerManager().setAlarm(time, getAppId(), alarmType, alarmFamily, jsonData, fast);
	}

	@JavascriptInterface
	public String popGoneOffAlarm() {
		Alarm alarm = serviceConnection.getSchedulerManager().popGoneOffAlarm();
		// A null from the scheduler reaches script as null rather than as JSON.
		if(alarm == null) {
			return null;
		}
		return JsonUtils.toJson(alarm);
	}

	@JavascriptInterface
	public void removeLastGoneOffAlarm() {
		serviceConnection.getSchedulerManager().removeLastGoneOffAlarm();
	}

	@JavascriptInterface
	public void cancelAlarm(String alarmId) {
		// Unlike the other calls here, this one passes no app id.
		serviceConnection.getSchedulerManager().cancelAlarm(alarmId);
	}

	@JavascriptInterface
	public String registerEventAction(String eventString, String eventParamsString, String actionString, String actionParamsString) {
		Log.v(TAG, "registerEventAction eventString=" + eventString + " eventString=" + eventParamsString + " actionString=" + actionString + " actionParamsString=" + actionParamsString);
		// Both strings are parsed before either result is checked, and a null string would throw
		// on getBytes before the null-map checks below.
		Map<String, Object> eventMap = JsonUtils.buildMapStringObject(new ByteArrayInputStream(eventParamsString.getBytes()));
		Map<String, Object> actionMap = JsonUtils.buildMapStringObject(new ByteArrayInputStream(actionParamsString.getBytes()));

		// A null map means the parser built nothing; script then gets null and nothing is
		// registered.
		if (eventMap == null) {
			Log.e(TAG, "Cannot build map out of string: " + eventParamsString);
			return null;
		}

		if (actionMap == null) {
			Log.e(TAG, "Cannot build map out of string: " + actionParamsString);
			return null;
		}

		// Returns the event manager's string result as it is.
		return serviceConnection.getEventManager().registerEventAction(eventString, eventMap, actionString, actionMap, getAppId());
	}

	@JavascriptInterface
	public boolean addActionToEvent(String eventJobId, String actionString, String actionParamsString) {
		Log.v(TAG, "addActionToEvent eventId=" + eventJobId + "+ actionString+ " + actionString + "actionParamsString" + actionParamsString);
		Map<String, Object> actionMap = JsonUtils.buildMapStringObject(new ByteArrayInputStream(actionParamsString.getBytes()));
		// Script gets false when the action parameters do not parse, and the event manager is
		// never called.
		if (actionMap == null) {
			Log.e(TAG, "Cannot build map out of string: " + actionParamsString);
			return false;
		}
		return serviceConnection.getEventManager().addActionToRegisteredEvent(eventJobId, actionString, actionMap, getAppId());
	}

	@JavascriptInterface
	public void unregisterEventAction(String eventJobId, String actionId){
		serviceConnection.getEventManager().unregisterEventAction(eventJobId, actionId, getAppId());
	}
}
