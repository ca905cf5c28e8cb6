package com.dralavio.mobileworker.manager.event.action;

import android.util.Log;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Map;

/**
 * Locks the device as MwLock.lock does: the main screen's lock screen, then the lock mode (LockManager). It takes no parameter. Without a main screen only the lock mode changes.
 */
public class LockAction extends Action {

	private static final String TAG = "LockAction";

	public LockAction(Map<String, Object> properties, String appId) {
		super(properties, appId);
	}

	@Override
	public void execute(MobileWorkerService mobileWorkerService) {
		Log.i(TAG, "execute !");
		MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
		if (mainActivity != null) {
			mainActivity.setLockScreen();
		}
		mobileWorkerService.getLockManager().enterLockMode();
	}
}
