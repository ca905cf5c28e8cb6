/*
 * Base for a runnable step tied to a workflow app: subclasses keep the given parameters and app id
 * and do their work when execute receives the service.
 */
package com.dralavio.mobileworker.manager.event;

import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

public abstract class Action {

	protected Map<String, Object> parameters;
    protected String workflowAppId;

    public Action(Map<String, Object> parameters, String workflowAppId) {
        this.parameters = parameters;
        this.workflowAppId = workflowAppId;
    }

	abstract public void execute(MobileWorkerService mobileWorkerService);
}
