/*
 * Holds a list of actions that run at most once per trigger cycle. trigger runs the actions in the
 * order they were added, then marks the event triggered, so further trigger calls do nothing until
 * reset. Each instance gets a random UUID string as its id at construction. More actions can be
 * appended with addAction.
 */
package com.dralavio.mobileworker.manager.event;

import com.dralavio.mobileworker.manager.event.event.EventParameterMissingException;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An abstract class representing the basic event with a trigger.
 *
 */
public abstract class Event {

    private final MobileWorkerService mobileWorkerService;
    protected boolean triggered =false;
    protected List<Action> actions;
    protected Map<String, Object> parameters;
    private String id;

    public Event(Map<String, Object> parameters, Action action, MobileWorkerService mobileWorkerService) throws EventParameterMissingException {

        this.parameters = parameters;
        this.actions = new ArrayList<Action>();
        actions.add(action);
        this.mobileWorkerService = mobileWorkerService;
        this.id = UUID.randomUUID().toString();

    }

    public void trigger() {
        if (!triggered) {
            executeActions();
            // The flag is set only after every action returns; if an action throws, triggered
            // stays false and the next trigger runs the actions again.
            triggered = true;
        }
    }

    public void reset() {
        triggered = false;
    }

    public boolean addAction(Action action) {
		return actions.add(action);
	}

    protected void executeActions() {
        for (Action action:
                actions) {
            action.execute(mobileWorkerService);
        }
    }

    public String getId() {
        return id;
    }
}
