package com.dralavio.mobileworker.manager.scheduler;

import com.dralavio.mobileworker.manager.PersistentManager;

import java.util.Map;

/**
 * Schedules two kinds of timed work. Alarms surface as Alarm records carrying the JS callback and
 * notification text. Scheduled jobs are each run through ScheduledJob.process() until their end
 * timestamp. Timestamps are epoch milliseconds, as ScheduledJob compares endTimestamp with
 * System.currentTimeMillis(). As a PersistentManager it is also set up, stored, reloaded and shut
 * down through initialize, persist, load and terminate.
 */
public interface SchedulerManager extends PersistentManager {

	/**
	 * Sets an alarm and optionally a notification to raise after set time.
	 * Returns the unique id of the alarm in case you need to cancel it.
	 * 
	 * @param triggerAtMillis
	 *            - time in ms for when the alarm should be fired
	 * @param workflowAppId
	 *            - id of workflow app
	 * @param jsCallbackName
	 *            - name of js method to call when the notification that
	 *            coexists with this alarm is clicked
	 * @param notificationTitle
	 *            - (optional) title of notification
	 * @param notificationMessage
	 *            - (optional) message of notification
	 * @param persist
	 *            - if true, schedule will stay on reload of the service or
	 *            application
	 * @return unique id of the alarm
	 */
	String setAlarm(long triggerAtMillis, String workflowAppId, String jsCallbackName, String notificationTitle, String notificationMessage, boolean persist);

	/**
	 * Cancels an alarm
	 * 
	 * @param alarmId
	 *            - id of the alarm to cancel
	 */
	void cancelAlarm(String alarmId);

	/**
	 * Cancels all alarms
	 */
	void cancelAllAlarms();

	/**
	 * Pops recently gone off alarm
	 * 
	 * @return Alarm if there is one, null otherwise
	 */
	Alarm popGoneOffAlarm();

	/**
	 * Removes recently gone off alarm
	 */
	void removeLastGoneOffAlarm();

	/**
	 * Schedules a job that could occasionally send a session tracking message
	 * while the session is active. Method returns the unique id of the
	 * scheduled job in case you need to cancel it.
	 * 
	 * @param jobType
	 *            - type of job
	 * @param endTimestamp
	 *            - time in ms for when scheduling should cease
	 * @param scheduledMessageDataConfig
	 *            - themes of data that need to be recorded in the message
	 * @param workflowAppId
	 *            - id of workflow app
	 * @param extraPayloadString
	 *            - (optional) any extra data that must go into the message
	 * @param maxRetries
	 *            - max number of retries to send the message
	 * @param maxLifetime
	 *            - max lifetime of the message
	 * @param persistent
	 *            - whether the message is persisted
	 * @param sendOnlyOnWifi
	 *            - if true, the message is only sent over wifi
	 * @return unique id of scheduled job
	 */
	String schedule(int jobType, long endTimestamp, Map<String, Map<String, Object>> scheduledMessageDataConfig, String workflowAppId, String extraPayloadString,
			int maxRetries, int maxLifetime, boolean persistent, boolean sendOnlyOnWifi);

	/**
	 * Cancel all scheduled jobs
	 */
	void cancelAllScheduledJobs();

	/**
	 * Cancel a scheduled job
	 * 
	 * @param pattern
	 *            - pattern to use when cancelling
	 * @param workflowAppId
	 *            - id of workflow app that job was scheduled for
	 */
	void cancelScheduledJob(String pattern, String workflowAppId);

}
