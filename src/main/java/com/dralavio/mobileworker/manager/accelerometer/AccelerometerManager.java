package com.dralavio.mobileworker.manager.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import com.dralavio.mobileworker.manager.Manager;
import com.dralavio.mobileworker.manager.event.Event;
import com.dralavio.mobileworker.manager.event.event.AccelerometerFallEvent;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * AccelerometerManager class is responsible for all events which use the accelerometer as possible trigger.
 * This manager is able to watch multiple accelerometer events in the same time.
 */
public class AccelerometerManager implements Manager {

	private static final String TAG = "AccelerometerManager";


	// list of monitored events by the data sensor manager
	private List<AccelerometerListener> listeners = new ArrayList<>();

	// essential accelerometer sensor stuff
	private SensorManager sensorManager;
	private Sensor sensor;

	// reference to MobileWorker service
	private MobileWorkerService mobileWorkerService;


	@Override
	public void initialize(MobileWorkerService service) {
		mobileWorkerService = service;
		sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		// Null when the device has no accelerometer; every startListeningForFall call then returns
		// false.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}


	/*
	 * Listen for possible falls
	 */
	public boolean startListeningForFall(AccelerometerFallEvent fallEvent) {

		Log.v(TAG, "startListeningForFall");

		// set the service in foreground mode
		mobileWorkerService.putServiceInForegroundMode(this.getClass());

		// create the listener
		FallSensorListener fallSensorListener = new FallSensorListener(fallEvent);

		// register the fall listener
		if (sensor != null) {
			// Fastest rate so the fall stages, with their 200 ms impact window, get enough
			// samples.
			boolean success = sensorManager.registerListener(fallSensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
			if (success) {
				Log.i(TAG, "Registered for fall");
				// Only successfully registered listeners are kept, so the list matches what the
				// sensor manager holds.
				listeners.add(fallSensorListener);
				return true;
			} else {
				// registration failed
				Log.e(TAG, "Impossible to register for fall - manager returned false");
			}
		} else {
			// sensor is null
			Log.e(TAG, "Impossible to register for fall - sensor is null");
		}
		return false;
	}


	/*
	 * Stop listening for possible falls
	 */
	public void stopListeningForFall(Event toUnregisterEvent) {

		// unregister listeners
		Iterator<AccelerometerListener> iterator = listeners.iterator();
		// Every listener linked to an equal event is removed; iterator.remove avoids
		// ConcurrentModificationException. Background mode is requested only once no listener
		// remains.
		while (iterator.hasNext()) {
			AccelerometerListener listener = iterator.next();
			if (listener.getLinkedEvent().equals(toUnregisterEvent)) {
				sensorManager.unregisterListener(listener);
				iterator.remove();
			}
		}

		// if no listeners anymore, go background
		if (listeners.size() == 0)
			mobileWorkerService.putServiceInBackgroundMode(this.getClass());
	}


	/**
	 * Unregisters every listener and leaves foreground mode.
	 */
	@Override
	public void terminate() {

		// unregister listeners
		for (AccelerometerListener listener : listeners)
			sensorManager.unregisterListener(listener);

		// set service background
		mobileWorkerService.putServiceInBackgroundMode(this.getClass());
	}
}
