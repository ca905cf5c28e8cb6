package com.dralavio.mobileworker.manager.lock;

import com.dralavio.mobileworker.manager.Manager;

/*
 * The lock manager is an interface that handles locking/unlocking the application.
 * The lock mode is used to lock the users from doing any action in the current activity they are in.
 * 
 */
public interface LockManager extends Manager {

	/*
	 * enter lock mode
	 */
	public void enterLockMode();

	/*
	 * leave lock mode
	 */
	public void leaveLockMode();

	/*
	 * boolean telling if the lock mode is on or off
	 */
	public boolean isInLockMode();

}
