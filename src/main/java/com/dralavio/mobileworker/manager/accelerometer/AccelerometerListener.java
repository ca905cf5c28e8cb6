package com.dralavio.mobileworker.manager.accelerometer;

import android.hardware.SensorEventListener;

import com.dralavio.mobileworker.manager.event.Event;

/*
 * Base class for any sensor listener
 */
public abstract class AccelerometerListener implements SensorEventListener {

	/**
	 * The event this listener triggers; the manager also matches it to unregister listeners.
	 */
	protected Event linkedEvent;


	protected AccelerometerListener (Event linkedEvent) { this.linkedEvent = linkedEvent; }


	/*
	 * Retrieve the event linked to the listener
	 */
	public Event getLinkedEvent() { return linkedEvent; }


}
