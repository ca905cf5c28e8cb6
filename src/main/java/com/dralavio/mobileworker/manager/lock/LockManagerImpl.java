package com.dralavio.mobileworker.manager.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.MobileWorkerService;

/*
 * The LockManagerImpl implements the lock mode.
 * While in this mode incoming phone calls are intercepted, screen-off broadcasts are received
 * and the action bar of the main activity is hidden.
 */
public class LockManagerImpl extends BroadcastReceiver implements LockManager {
	private static final String TAG = "LockManagerImpl";

	/**
	 * The extra key and reason values of the CLOSE_SYSTEM_DIALOGS broadcast. onReceive only reads
	 * the reason key and logs it.
	 */
	final String SYSTEM_DIALOG_REASON_KEY = "reason";
	final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
	final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	// Handler to the Android service provider, used to register a receiver to receive events noticed by the system.
	private MobileWorkerService mwService;

	// Filter for the CLOSE_SYSTEM_DIALOGS intent
	private IntentFilter intentCloseSystemDialogs;

	// This filter is used to register the intent on SCREEN_OFF
	private IntentFilter intentActionScreenOff;

	// Used to receive events from the TelephonyManager
	private MWPhoneStateListener phoneListener;

	// Telephony manager used to detect phone calls
	TelephonyManager telephonyMng;

	/**
	 * This flag keeps enter and leave from registering or unregistering twice. A second
	 * unregisterReceiver call would throw IllegalArgumentException.
	 */
	private boolean lockModeOn = false;

	public LockManagerImpl() {}

	// =================================
	// == implements: Manager
	// ===============================================

	@Override
	public void initialize(MobileWorkerService mwService) {
		// initialize must run before enterLockMode, because it creates the telephony manager and
		// the phone listener used there.
		this.mwService = mwService;
		this.intentCloseSystemDialogs = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		this.intentActionScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		telephonyMng = (TelephonyManager) mwService.getSystemService(Context.TELEPHONY_SERVICE);
		phoneListener = new MWPhoneStateListener(mwService);
	}

	@Override
	public void enterLockMode() {
		Log.v(TAG, "enterLockMode");

		if (!lockModeOn) {
			// Registers that the phone state of in call and out call should be tracked in our phone listener.
			telephonyMng.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			// The receiver is registered only for screen-off. The service context must also be the
			// one that unregisters it.
			mwService.registerReceiver(this, intentActionScreenOff);

			lockModeOn = true;

			// hides the action bar
			MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
			// No main activity is registered, so lock mode is entered without hiding the action
			// bar.
			if (mainActivity != null) mainActivity.hideActionBar();
		} else {
			Log.v(TAG, "Lock mode already on");
		}
	}

	@Override
	public void leaveLockMode() {
		Log.v(TAG, "leaveLockMode");

		if (lockModeOn) {
			// Unregisters our listeners
			telephonyMng.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			// This is reached only after a matching registerReceiver in enterLockMode.
			mwService.unregisterReceiver(this);

			lockModeOn = false;

			// brings back the action bar
			MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
			if (mainActivity != null) mainActivity.showActionBar();
		} else {
			Log.v(TAG, "Lock mode already off");
		}
	}

	@Override
	public boolean isInLockMode() {
		return lockModeOn;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every branch only logs. The broadcasts are observed, not acted on.
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
			if (reason != null) {
				Log.i(TAG, "receive action:" + action + ",reason:" + reason);
			}
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Log.i(TAG, "receive action:" + action);
		} else if (action.equals(Intent.ACTION_CALL)) {
			Log.i(TAG, "receive call !!");
		}
	}

	@Override
	public void terminate() {
		// This does nothing when lock mode was never entered.
		leaveLockMode();
	}

}
