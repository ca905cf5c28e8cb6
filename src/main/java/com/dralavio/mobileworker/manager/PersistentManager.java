package com.dralavio.mobileworker.manager;

/*
 * Interface describing the structure of the persistent managers in the MobileWorker framework.
 */
public interface PersistentManager extends Manager {

	void persist();
	/**
	 * load reports success as a boolean; persist reports nothing.
	 */
	boolean load();
}
