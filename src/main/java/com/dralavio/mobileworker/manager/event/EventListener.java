/*
 * Contract for watching events: register, check, and stop by id or all.
 */
package com.dralavio.mobileworker.manager.event;

public interface EventListener {

	void checkEvents();

	void stopListeningForAllEvents();

	void listenForEvent(String eventType, Event event, String workflowAppId);

	void stopListeningForEvent(String eventId);
}
