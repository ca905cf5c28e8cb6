/*
 * Routes hardware key input to registered events. SOS events are kept in a list and fired by
 * onKeyPressed, which callers reach through the static instance set in initialize. Repeated power
 * key events get one PowerButtonKeyReceiver per app id, registered with the service for screen on
 * and off broadcasts. initialize must run before any listen call, since registration uses the
 * stored service, and getInstance returns null until then; events of any other type are ignored.
 */
package com.dralavio.mobileworker.manager.key;

import android.content.IntentFilter;
import android.util.Log;

import com.dralavio.mobileworker.manager.Manager;
import com.dralavio.mobileworker.manager.event.Event;
import com.dralavio.mobileworker.manager.event.EventListener;
import com.dralavio.mobileworker.manager.event.event.MultiPressPowerKeyEvent;
import com.dralavio.mobileworker.manager.event.event.SosKeyEvent;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyManager  implements Manager, EventListener {
	
	private static final String TAG = "KeyManager";

	private MobileWorkerService mobileWorkerService;
	List<Event> keyEvents = new ArrayList<Event>();
	/**
	 * At most one receiver per app id; a second request from the same app is ignored with a
	 * warning.
	 */
	Map<String, PowerButtonKeyReceiver> powerButtonReceivers = new HashMap<String, PowerButtonKeyReceiver>();
	private static KeyManager instance;
	
	@Override
	public void initialize(MobileWorkerService mobileWorkerService) {
		this.mobileWorkerService = mobileWorkerService;
		instance = this;
	}

	@Override
	public void terminate() {
	}

	@Override
	public void listenForEvent(String parameterName, Event event, String appId) {
		if (event instanceof SosKeyEvent) {

			// SOS events are removed by their id or by stopListeningForAllEvents, and adding the
			// same event twice makes it fire twice per press.
			keyEvents.add(event);
			
		} else if (event instanceof MultiPressPowerKeyEvent) {
			if (powerButtonReceivers.containsKey(appId)) {
				// event already registered!
				Log.w(TAG, "MultiPressPowerKeyEvent already registered for app" + appId);
				return;
			}
			Log.i(TAG, "listenForEvent MultiPressPowerKeyEvent");
			PowerButtonKeyReceiver receiver = new PowerButtonKeyReceiver((MultiPressPowerKeyEvent)event);
			powerButtonReceivers.put(appId, receiver);
			// The same receiver object is registered for both actions, so one receiver sees both
			// screen transitions.
			mobileWorkerService.registerReceiver(receiver, new IntentFilter("android.intent.action.SCREEN_ON"));
			mobileWorkerService.registerReceiver(receiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
		}
	}
	
	@Override
	public void checkEvents() {
		//NOT USED
		
	}

	@Override
	public void stopListeningForEvent(String parameterName) {
		// Any other parameter name is taken as the id of an SOS event, which alone stops.
		if(parameterName.equals("POWER_KEY_MULTI_PRESS")) {
			// Drops the receivers of every app, not just one.
			unregisterAllPowerButtonReceivers();
		} else {
			// Iterating over a copy lets matching events be removed without a
			// ConcurrentModificationException; every event with that id is removed.
			for (Event event : new ArrayList<Event>(keyEvents)) {
				if (event.getId().equals(parameterName)) {
					keyEvents.remove(event);
				}
			}
		}
		
	}
	
	@Override
	public void stopListeningForAllEvents() {
		keyEvents.clear();
		unregisterAllPowerButtonReceivers();
	}
	
	private void unregisterAllPowerButtonReceivers() {
		// One unregisterReceiver call removes the receiver from both of its filters, and clearing
		// the map afterwards lets each app register again.
		for (PowerButtonKeyReceiver receiver : powerButtonReceivers.values()) {
			mobileWorkerService.unregisterReceiver(receiver);
		}
		powerButtonReceivers.clear();
	}


	public void onKeyPressed(String action) {
		
		for (Event event : keyEvents) {
			// Only SOS events react, and only to either of the two SOS intent actions; each
			// matching event is triggered and then immediately reset.
			if ((action.equals("com.sonim.intent.action.SOS_KEY_DOWN") || action.equals("android.intent.action.SOS_BUTTON")) && event instanceof SosKeyEvent) {
				event.trigger();
				event.reset();
			}
		}
	}
	public static KeyManager getInstance() {
		return instance;
	}


}
