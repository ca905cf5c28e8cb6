package com.dralavio.mobileworker.manager;

import com.dralavio.mobileworker.service.MobileWorkerService;

/*
 * Interface describing the structure of the various managers in the MobileWorker framework.
 */
public interface Manager {

	/**
	 * Managers receive the running service here and release what they hold in terminate.
	 */
	void initialize(MobileWorkerService service);
	void terminate();
}
