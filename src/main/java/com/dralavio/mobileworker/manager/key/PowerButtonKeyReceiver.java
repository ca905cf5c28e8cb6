/*
 * Detects a burst of power key presses by counting screen on/off cycles. Each SCREEN_OFF that
 * follows a seen SCREEN_ON stores that screen-on time in a buffer of the last N cycles. It then
 * checks that the buffer is full, that its oldest time lies within the required interval, and that
 * the reactivation delay since the last trigger has passed; if so, it clears its state and
 * triggers and resets the event.
 */
package com.dralavio.mobileworker.manager.key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dralavio.mobileworker.manager.event.event.MultiPressPowerKeyEvent;

import java.util.LinkedList;

public class PowerButtonKeyReceiver extends BroadcastReceiver {
	
	
	private static final String TAG = "PowerButtonKeyReceiver";
	
	private MultiPressPowerKeyEvent event;
	private LinkedList<Long> cyclesTimestamps;
	private Long latestScreenOnTimestamp;
	private Long lastTriggeredEventTimestamp;
	

	public PowerButtonKeyReceiver(MultiPressPowerKeyEvent event) {
		super();
		this.event = event;
		cyclesTimestamps = new LinkedList<Long>();  // the cycles buffer
		latestScreenOnTimestamp = null; // a cycle is only recorded after a screen-on has been seen
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
			Log.d(TAG, "Screen ON");
			latestScreenOnTimestamp = System.currentTimeMillis();
			
		} else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
			Log.d(TAG, "Screen OFF");
			// A screen-off before any screen-on, or right after a trigger, records nothing, so a
			// recorded cycle starts with a screen-on.
			if(latestScreenOnTimestamp != null) {
				addTimestampToBuffer();
				checkEventInterval();
			}
		}
	}

	private void addTimestampToBuffer() {
		// Drops the oldest time when full, so the buffer never holds more than the required count.
		if (cyclesTimestamps.size() >= event.getNumberOfCyclesRequired()) {
			cyclesTimestamps.removeFirst();
		}
		cyclesTimestamps.addLast(latestScreenOnTimestamp);
	}
	private void checkEventInterval() {
		// Worked example with 3 cycles and a 3000 ms interval: if the oldest stored screen-on is
		// at 1500 and now is 4000, then 1500 > 4000 - 3000 and the check passes; at 4600 it would
		// fail until newer presses push the old time out.
		long timeNow = System.currentTimeMillis();
		
		// break conditions
		if (cyclesTimestamps.size() != event.getNumberOfCyclesRequired()) {
			//not enough cycles
			return;
		} else if (cyclesTimestamps.getFirst() <= timeNow - event.getTimeIntervalRequired()) {
			// not enough cycles within requested time interval 
			return;
		} else if (lastTriggeredEventTimestamp != null) {
			// check if rearm is finished, return if not
			if (lastTriggeredEventTimestamp + event.getReactivationDelay() > timeNow) {
				Log.d(TAG, "Multi press event detected but within reactivation period");
				return;
			}
		} 
		
		Log.i(TAG, "Trigger multi press event");
		// Clearing the buffer and the screen-on time means the next trigger needs a full new set
		// of cycles, starting with a fresh screen-on.
		cyclesTimestamps.clear();
		event.trigger();
		latestScreenOnTimestamp = null;
		lastTriggeredEventTimestamp = timeNow;
		event.reset();
		
	}

}
