/*
 * Turns event type strings and parameter maps into event objects that carry actions, hooks each
 * event into the matching source on the service (GPS location listener, accelerometer manager or
 * key manager), and keeps the events grouped by transaction id. registerEventAction builds the
 * action first, then the event, registers the event with its source and stores it; the returned
 * event id is the handle that addActionToRegisteredEvent and unregisterEventAction use to find it
 * within the same transaction. forceTriggeringAllEventsOfType instead searches every transaction
 * by event class. initialize must run before the other calls, and terminate stops the sources and
 * empties the map.
 */
package com.dralavio.mobileworker.manager.event;

import android.util.Log;

import com.dralavio.mobileworker.manager.event.action.ActionParameterException;
import com.dralavio.mobileworker.manager.event.action.AlarmAction;
import com.dralavio.mobileworker.manager.event.action.AppCallbackAction;
import com.dralavio.mobileworker.manager.event.action.CaptureAction;
import com.dralavio.mobileworker.manager.event.action.LockAction;
import com.dralavio.mobileworker.manager.event.action.SendAndRetryLocationPayloadAction;
import com.dralavio.mobileworker.manager.event.action.SendAndRetryMediaPayloadAction;
import com.dralavio.mobileworker.manager.event.action.SendAndRetryPayloadAction;
import com.dralavio.mobileworker.manager.event.action.SendPayloadAction;
import com.dralavio.mobileworker.manager.event.action.StartVideoCaptureAndSendPayloadAction;
import com.dralavio.mobileworker.manager.event.action.UnlockAction;
import com.dralavio.mobileworker.manager.event.event.AccelerometerFallEvent;
import com.dralavio.mobileworker.manager.event.event.EventParameterMissingException;
import com.dralavio.mobileworker.manager.event.event.GPSSpeedBelowEvent;
import com.dralavio.mobileworker.manager.event.event.GPSSpeedExceedsEvent;
import com.dralavio.mobileworker.manager.event.event.MultiPressPowerKeyEvent;
import com.dralavio.mobileworker.manager.event.event.SosKeyEvent;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManagerImpl implements EventManager {

    /**
     * Set only by initialize; the listener calls in register, unregister and terminate go through
     * it, so calling them before initialize throws NullPointerException.
     */
    private MobileWorkerService mobileWorkerService;
    /**
     * Key is the transactionId passed by callers; each value holds that transaction's events in
     * registration order. A list is created on first add and is dropped only by clear in
     * terminate; unregistering removes single elements.
     */
    private Map<String, List<Event>> eventsMap = new HashMap<>();

    private static final String TAG = "EventManagerImpl";

    /**
     * Event type strings matched by the switches below; a String switch compares with equals, so
     * matching is exact and case-sensitive.
     */
    public static final String EVENT_GPS_SPEED_EXCEEDS = "GPS_SPEED_EXCEEDS";
    public static final String EVENT_GPS_SPEED_BELOW = "GPS_SPEED_BELOW";
    public static final String EVENT_ACCELEROMETER_FALL = "ACCELEROMETER_FALL";
    public static final String EVENT_KEY_SOS = "KEY_SOS";
    public static final String EVENT_POWER_KEY_MULTI_PRESS = "POWER_KEY_MULTI_PRESS";
    public static final String EVENT_BATTERY_OVER = "BATTERY_OVER";
    public static final String EVENT_BATTERY_BELOW = "BATTERY_BELOW";

    /**
     * Action type strings matched in buildAction.
     */
    public static final String ACTION_SEND_PAYLOAD = "SEND_PAYLOAD";
    public static final String ACTION_CAPTURE = "CAPTURE";
    public static final String ACTION_START_TRACK = "START_TRACK";
    public static final String ACTION_LOCK = "LOCK";
    public static final String ACTION_UNLOCK = "UNLOCK";
    public static final String ACTION_ALARM = "ALARM";
    public static final String ACTION_POST_DATA = "POST_DATA";
    public static final String ACTION_SEND_AND_RETRY_PAYLOAD = "SEND_AND_RETRY_PAYLOAD";
    public static final String ACTION_SEND_AND_RETRY_MEDIA_PAYLOAD = "SEND_AND_RETRY_MEDIA_PAYLOAD";
    public static final String ACTION_SEND_AND_RETRY_LOCATION_PAYLOAD = "SEND_AND_RETRY_LOCATION_PAYLOAD";
    public static final String ACTION_APP_CALLBACK = "APP_CALLBACK";
    public static final String ACTION_START_VIDEO_CAPTURE_AND_SEND_PAYLOAD = "START_VIDEO_CAPTURE_AND_SEND_PAYLOAD";

    @Override
    public void initialize(MobileWorkerService mobileWorkerService) {
        this.mobileWorkerService = mobileWorkerService;
    }

    /**
     * Returns the new event's id, or null on any failure, in which case nothing is stored or
     * registered. For example, an unknown eventString with a valid SEND_PAYLOAD action still
     * builds the action, then hits default and returns null.
     */
    @Override
    public String registerEventAction(String eventString, Map<String, Object> eventParams,
                                      String actionString, Map<String, Object> actionParams,
                                      String transactionId) {
        Event event = null;
        Log.v(TAG, "registerEventAction eventString: " + eventString + " actionString: " + actionString);
        // Building the action first means a bad action string or bad action parameters stop here
        // before any event is created; POST_DATA and START_TRACK also yield null here, so
        // registering them fails.
        Action action = buildAction(actionString, actionParams, transactionId);
        if (action == null) {
            Log.w(TAG, "Could not build action");
            return null;
        }
        // A null eventString makes this String switch throw NullPointerException. In each case a
        // missing event parameter aborts with null before the event reaches any listener.
        switch (eventString) {
            case EVENT_GPS_SPEED_EXCEEDS:
                try {
                    event = new GPSSpeedExceedsEvent(eventParams, action, mobileWorkerService);
                } catch (EventParameterMissingException e) {
                    Log.e(TAG, "Cannot create event : EventParameterMissingException", e);
                    return null;
                }
                // GPS speed events are registered with the location listener under the event
                // string and transaction, the same string later used to stop them.
                mobileWorkerService.getMwLocationManager().getGpsLocationListener()
                        .listenForEvent(eventString, event, transactionId);
                break;
            case EVENT_GPS_SPEED_BELOW:
                try {
                    event = new GPSSpeedBelowEvent(eventParams, action, mobileWorkerService);
                } catch (EventParameterMissingException e) {
                    Log.e(TAG, "Cannot create event : EventParameterMissingException", e);
                    return null;
                }
                mobileWorkerService.getMwLocationManager().getGpsLocationListener()
                        .listenForEvent(eventString, event, transactionId);
                break;
            case EVENT_ACCELEROMETER_FALL:
                try {
                    event = new AccelerometerFallEvent(eventParams, action, mobileWorkerService);
                } catch (EventParameterMissingException e) {
                    Log.e(TAG, "Cannot create event : EventParameterMissingException", e);
                    return null;
                }
                // The cast holds because event was just constructed as an AccelerometerFallEvent
                // in this case.
                mobileWorkerService.getAccelerometerManager().startListeningForFall((AccelerometerFallEvent) event);
                break;
            case EVENT_KEY_SOS:
                try {
                    event = new SosKeyEvent(eventParams, action, mobileWorkerService);
                } catch (EventParameterMissingException e) {
                    Log.e(TAG, "Cannot create event : EventParameterMissingException", e);
                    return null;
                }
                mobileWorkerService.getKeyManager().listenForEvent(eventString, event, transactionId);
                break;
            case EVENT_POWER_KEY_MULTI_PRESS:
                try {
                    event = new MultiPressPowerKeyEvent(eventParams, action, mobileWorkerService);
                } catch (EventParameterMissingException e) {
                    Log.e(TAG, "Cannot create event : EventParameterMissingException", e);
                    return null;
                }
                mobileWorkerService.getKeyManager().listenForEvent(eventString, event, transactionId);
                break;
            default:
                Log.w(TAG, "Unknown event string:" + eventString);
                return null;
        }
        // Reached only after the event is built and handed to its listener; the id returned is the
        // only handle callers get for later lookups.
        addEventToMap(event, transactionId);
        return event.getId();
    }

    @Override
    public boolean addActionToRegisteredEvent(String eventId, String actionString,
                                              Map<String, Object> actionParams, String transactionId) {

        // The lookup is scoped to transactionId, so an event registered under another transaction
        // is not found and the method returns false.
        Event event = findEventByEventId(eventId, transactionId);
        if (event == null) {
            Log.w(TAG, "Event does not exist:" + transactionId);
            return false;
        }

        // The action is built only after the event is found, so a failed lookup never constructs
        // an action; on success the action is appended to the event via addAction.
        Action action = buildAction(actionString, actionParams, transactionId);
        if (action == null) {
            Log.w(TAG, "addActionToRegisteredEvent - Could not build action");
            return false;
        }
        event.addAction(action);
        return true;
    }

    @Override
    public void terminate() {
        // The key manager is stopped as a whole first, then fall events are stopped one by one and
        // multi-press events by their event string, once per stored multi-press event.
        mobileWorkerService.getKeyManager().stopListeningForAllEvents();
        for (List<Event> folderEventsList : eventsMap.values()) {
            for (Event event : folderEventsList) {
                if (event instanceof AccelerometerFallEvent) {
                    mobileWorkerService.getAccelerometerManager().stopListeningForFall(event);
                } else if (event instanceof MultiPressPowerKeyEvent) {
                    mobileWorkerService.getKeyManager().stopListeningForEvent(EVENT_POWER_KEY_MULTI_PRESS);
                }
            }
        }
        // After clearing, every findEventByEventId returns null and getAllEventsOfClass returns an
        // empty list until new events are registered.
        eventsMap.clear();
    }

    @Override
    public void unregisterEventAction(String eventString, String eventId, String transactionId) {
        // For GPS events the listener registration for the whole event string is stopped. Map
        // entries are then removed by class within this transaction, not by eventId. A fall or
        // SOS-key event is stopped and removed by its eventId.
        switch (eventString) {
            case EVENT_GPS_SPEED_EXCEEDS:
                mobileWorkerService.getMwLocationManager().getGpsLocationListener().stopListeningForEvent(eventString);
                // removeAllEventsOfClass finds nothing to remove when transactionId has no entry
                // in eventsMap.
                removeAllEventsOfClass(transactionId, GPSSpeedExceedsEvent.class);
                break;
            case EVENT_GPS_SPEED_BELOW:
                mobileWorkerService.getMwLocationManager().getGpsLocationListener().stopListeningForEvent(eventString);
                removeAllEventsOfClass(transactionId, GPSSpeedBelowEvent.class);
                break;
            case EVENT_ACCELEROMETER_FALL:
                // A non-null result implies transactionId is a key of eventsMap, so the get below
                // cannot return null.
                Event fallEvent = findEventByEventId(eventId, transactionId);
                if (fallEvent != null) {
                    mobileWorkerService.getAccelerometerManager().stopListeningForFall(fallEvent);
                    eventsMap.get(transactionId).remove(fallEvent);
                }
                break;
            case EVENT_KEY_SOS:
                Event sosEvent = findEventByEventId(eventId, transactionId);
                if (sosEvent != null) {
                    // The key manager is told to stop by eventId here, while the map removal uses
                    // the event object found above.
                    mobileWorkerService.getKeyManager().stopListeningForEvent(eventId);
                    eventsMap.get(transactionId).remove(sosEvent);
                }
                break;
            case EVENT_POWER_KEY_MULTI_PRESS:
                // Multi-press stops the key manager registration by event string without a map
                // lookup; the default branch does nothing for any other string.
                mobileWorkerService.getKeyManager().stopListeningForEvent(eventString);
            default:
        }
    }

    @Override
    public void forceTriggeringAllEventsOfType(String eventString) {
        List<Event> eventList;
        // Unlike unregister, collection spans every transaction. POWER_KEY_MULTI_PRESS and the
        // battery strings have no case here, so they reach default and are logged as unknown.
        switch (eventString) {
            case EVENT_GPS_SPEED_EXCEEDS:
                eventList = getAllEventsOfClass(GPSSpeedExceedsEvent.class);
                break;
            case EVENT_GPS_SPEED_BELOW:
                eventList = getAllEventsOfClass(GPSSpeedBelowEvent.class);
                break;
            case EVENT_ACCELEROMETER_FALL:
                eventList = getAllEventsOfClass(AccelerometerFallEvent.class);
                break;
            case EVENT_KEY_SOS:
                eventList = getAllEventsOfClass(SosKeyEvent.class);
                break;
            default:
                eventList = null;
        }

        if (eventList == null) {
            Log.w(TAG, "Unknown event string:" + eventString);
            return;
        }
        // An empty list is only logged; the loop below then runs zero times.
        if (eventList.isEmpty()) {
            Log.w(TAG, "No events registered of type:" + eventString);
        }
        for (Event event : eventList) {
            Log.i(TAG, "Call trigger() on event of class" + event.getClass().toString());
            // trigger is called directly, whatever the sensor or key state. For example, two
            // transactions each holding one SosKeyEvent give a list of two, so trigger runs twice.
            event.trigger();
        }
    }

    // Build an action object from the action type string
    private Action buildAction(String actionString, Map<String, Object> actionParams,
                               String transactionId) {
        Action action = null;
        // A null actionString makes this switch throw NullPointerException. Every other failure
        // path returns null, which both callers treat as failure.
        switch (actionString) {
            case ACTION_SEND_PAYLOAD:
                try {
                    action = new SendPayloadAction(actionParams, transactionId);
                } catch (ActionParameterException e) {
                    Log.e(TAG, "Cannot create action : ActionParameterMissingException", e);
                    return null;
                }
                break;
            case ACTION_APP_CALLBACK:
                try {
                    action = new AppCallbackAction(actionParams, transactionId);
                } catch (ActionParameterException e) {
                    Log.e(TAG, "Cannot create action : ActionParameterMissingException", e);
                    return null;
                }
                break;
            case ACTION_START_VIDEO_CAPTURE_AND_SEND_PAYLOAD:
                try {
                    action = new StartVideoCaptureAndSendPayloadAction(actionParams, transactionId);
                } catch (ActionParameterException e) {
                    Log.e(TAG, "Cannot create action : ActionParameterMissingException", e);
                    return null;
                }
                break;
            case ACTION_CAPTURE:
                try {
                    action = new CaptureAction(actionParams, transactionId);
                } catch (ActionParameterException e) {
                    Log.e(TAG, "Cannot create action : ActionParameterMissingException", e);
                    return null;
                }
                break;
            case ACTION_POST_DATA:
            case ACTION_START_TRACK:
                // Known action types without an implementation: no action is built
                break;
            case ACTION_LOCK:
                action = new LockAction(actionParams, transactionId);
                break;
            case ACTION_UNLOCK:
                action = new UnlockAction(actionParams, transactionId);
                break;
            case ACTION_ALARM:
                try {
                    action = new AlarmAction(actionParams, transactionId);
                } catch (ActionParameterException e) {
                    Log.e(TAG, "Cannot create action : ActionParameterMissingException", e);
                    return null;
                }
                break;
            case ACTION_SEND_AND_RETRY_PAYLOAD:
                try {
                    action = new SendAndRetryPayloadAction(actionParams, transactionId);
                } catch (ActionParameterException e) {
                    Log.e(TAG, "Cannot create action : ActionParameterMissingException", e);
                    return null;
                }
                break;
            case ACTION_SEND_AND_RETRY_MEDIA_PAYLOAD:
                try {
                    action = new SendAndRetryMediaPayloadAction(actionParams, transactionId);
                } catch (ActionParameterException e) {
                    Log.e(TAG, "Cannot create action : ActionParameterMissingException", e);
                    return null;
                }
                break;
            case ACTION_SEND_AND_RETRY_LOCATION_PAYLOAD:
                try {
                    action = new SendAndRetryLocationPayloadAction(actionParams, transactionId);
                } catch (ActionParameterException e) {
                    Log.e(TAG, "Cannot create action : ActionParameterMissingException", e);
                    return null;
                }
                break;
            default:
                // Unknown action strings are logged and yield null, as do parameter errors in the
                // cases above.
                Log.e(TAG, "Unknown action type");
                return null;
        }
        return action;
    }

    // Manage events in the events map, grouped by transaction id
    private void addEventToMap(Event event, String transactionId) {
        // The per-transaction list is created lazily, so a transaction appears in the map only
        // after its first successful registration.
        if (!eventsMap.containsKey(transactionId)) {
            eventsMap.put(transactionId, new ArrayList<Event>());
        }
        eventsMap.get(transactionId).add(event);
    }

    /**
     * Returns the first event in the transaction's list whose id matches, or null when the
     * transaction is unknown or no id matches.
     */
    private Event findEventByEventId(String eventId, String transactionId) {
        if (!eventsMap.containsKey(transactionId)) {
            return null;
        }
        for (Event event : eventsMap.get(transactionId)) {
            // A null eventId never equals a stored id, so it ends with null rather than throwing.
            if (event.getId().equals(eventId)) {
                return event;
            }
        }
        return null;
    }

    private boolean removeAllEventsOfClass(String transactionId, Class<? extends Event> c) {
        boolean result = false;
        List<Event> folderEventsList = eventsMap.get(transactionId);
        if (folderEventsList == null) {
            return result;
        }
        // Iterating over a copy lets the loop remove from the live list without a
        // ConcurrentModificationException.
        List<Event> tempFolderEventsList = new ArrayList<>(folderEventsList);
        for (Event event : tempFolderEventsList) {
            // isInstance also matches subclasses of c, so a subclass event is removed along with
            // its parent type.
            if (c.isInstance(event)) {
                eventsMap.get(transactionId).remove(event);
                result = true;
            }
        }
        // True when at least one event was removed; for a transaction holding two
        // GPSSpeedBelowEvents and one SosKeyEvent, removing GPSSpeedBelowEvent leaves one event
        // and returns true.
        return result;
    }

    private List<Event> getAllEventsOfClass(Class<? extends Event> c) {
        // A fresh list is built on each call, so callers can change it without touching eventsMap;
        // it is empty, never null, when nothing matches.
        List<Event> eventList = new ArrayList<>();
        for (List<Event> folderEventList : eventsMap.values()) {
            for (Event event : folderEventList) {
                if (c.isInstance(event)) {
                    eventList.add(event);
                }
            }
        }
        return eventList;
    }
}
