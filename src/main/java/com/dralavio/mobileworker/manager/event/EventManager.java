package com.dralavio.mobileworker.manager.event;

import com.dralavio.mobileworker.manager.Manager;

import java.util.Map;

/**
 * Events and actions are chosen by type name plus parameter maps and scoped to a workflow app.
 * addActionToRegisteredEvent and unregisterEventAction expect the id returned by
 * registerEventAction. Forced triggering covers every registered event of a type.
 */
public interface EventManager extends Manager {

	/**
	 * Registers a custom event to an custom action.
	 * 
	 * @param eventType Type of the event you want to listen for
	 * @param eventParameters Parameters for the specific event you want to listen for 
	 * @param actionType Type of the action you want to execute
	 * @param actionParameters Parameters for the specific action you want to execute
	 * @param workflowAppId ID of the workflow app registering the event action
	 * @return The id of the registered event action
	 */
	String registerEventAction(String eventType, Map<String, Object> eventParameters, 
			String actionType, Map<String, Object> actionParameters, String workflowAppId);
	
	/**
	 * Registers an additional action for already registered event.
	 *
	 * @param eventId The ID of an already registered event
	 * @param actionType Type of the action you want to execute
	 * @param actionParameters Parameters for the specific action you want to execute
	 * @param workflowAppId ID of the workflow app registering the action
	 * @return True if the action was added to the event
	 */
	boolean addActionToRegisteredEvent(final String eventId, final String actionType, final Map<String, Object> actionParameters, final String workflowAppId);

/**
	 * Stops listening for a particular type of the event
	 * 
	 * @param eventType Type of the event you want to stop listener for
	 * @param eventId ID of the registered event
	 * @param workflowAppId ID of the workflow app that registered the event action
	 */
	void unregisterEventAction(String eventType, String eventId, String workflowAppId);

	/**
	 * Forces triggering of all registered events of given type
	 *
	 * @param eventType Type of the event
	 */
	void forceTriggeringAllEventsOfType(String eventType);
}
