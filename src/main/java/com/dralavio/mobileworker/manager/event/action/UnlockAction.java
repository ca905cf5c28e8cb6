package com.dralavio.mobileworker.manager.event.action;

import android.util.Log;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

/**
 * Unlocks the device as MwLock.unlock does: the main screen's lock screen off, then the lock mode left (LockManager). It takes no parameter. Without a main screen only the lock mode changes.
 */
public class UnlockAction extends Action {

	private static final String TAG = "UnlockAction";

	public UnlockAction(Map<String, Object> properties, String appId) {
		super(properties, appId);
	}

	@Override
	public void execute(MobileWorkerService mobileWorkerService) {
		Log.i(TAG, "execute !");
		MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
		if (mainActivity != null) {
			mainActivity.unsetLockScreen();
		}
		mobileWorkerService.getLockManager().leaveLockMode();
	}
}
