/*
 * Carries out remote device actions: locking the screen behind a password, sending one position
 * report, and wiping the app's state. A lock logs the user out, closes the main or login screen,
 * starts LockActivity and stores the password and message under one config key, so
 * reLaunchRecordedLock can rebuild the lock later. registerLockActivity and unRegisterLockActivity
 * track the visible lock screen; unregistering clears the stored key and restarts the entry point.
 * initialize must run before any action, since every collaborator is taken from the service.
 */
package com.dralavio.mobileworker.manager.system;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dralavio.mobileworker.activity.EntryPointActivity;
import com.dralavio.mobileworker.activity.LoginActivity;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.activity.antitheft.LockActivity;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.common.model.comm.track.TrackPayload;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.manager.Manager;
import com.dralavio.mobileworker.manager.comms.CommsManager;
import com.dralavio.mobileworker.manager.comms.CommsManagerListener;
import com.dralavio.mobileworker.manager.config.ConfigManager;
import com.dralavio.mobileworker.manager.location.MwLocationManager;
import com.dralavio.mobileworker.manager.track.TrackPayloadFactory;
import com.dralavio.mobileworker.manager.user.UserManager;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.MobileWorkerService;

public class SystemActionManager implements Manager {
	public static final String TAG = "SystemActionManager";

	/**
	 * Config key holding "password__message" while a lock is in force; isLockRecorded reports only
	 * whether it is present.
	 */
	private static final String PREF_LOCKED = "_lock";

	/**
	 * Mode used by locate() for a one-off last-known position, separate from the tracking timers.
	 */
	private static final MwLocationManager.Mode LOCATE_LOCATION_MODE = MwLocationManager.Mode.FALLBACK;

	/**
	 * Entry point that triggered a recorded-lock relaunch; it is finished and cleared when the
	 * lock screen unregisters, and a fresh entry point replaces it.
	 */
	private EntryPointActivity pendingEntryPointActivity;
	/**
	 * Set while a LockActivity is registered; isLockOn, unlock and reLaunchLock all depend on it.
	 */
	private LockActivity runningLockActivity;

	private CommsManager commsManager;
	private UserManager userManager;
	private MwLocationManager mwLocationManager;
	private ConfigManager configManager;

	private MobileWorkerService mobileWorkerService;
	private Context context;

	@Override
	public void initialize(MobileWorkerService mobileWorkerService) {
		this.userManager = mobileWorkerService.getUserManager();
		this.mwLocationManager = mobileWorkerService.getMwLocationManager();
		this.configManager = mobileWorkerService.getConfigManager();
		this.context = mobileWorkerService.getApplicationContext();
		this.mobileWorkerService = mobileWorkerService;
		this.commsManager = mobileWorkerService.getCommsManager();
	}

	/**
	 * Order matters: the user is logged out and the visible app screen is finished before the lock
	 * screen starts, and the config key is written last. Only one screen is finished:
	 * LoginActivity is checked only when MainActivity is absent or stopped.
	 */
	public void lock(String unlockPassword, String unlockMessage) {
		Log.v("lock", "lock device");
		final Intent intent = new Intent(context, LockActivity.class);
		// since we're starting from service
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The password travels in the intent; a null or empty message is left out, so LockActivity
		// receives no message extra.
		intent.putExtra("password", unlockPassword);

		if (unlockMessage != null && !unlockMessage.equals("")) {
			intent.putExtra("unlockMessage", unlockMessage);
		}

		// Logout is started only when a session exists.
		if (userManager.getSessionToken() != null) {
			userManager.startLogout(false, false, false);
		}
		Log.v("lock", "logged out on service");

		// hide the app so when device is unlocked the
		// user has to go
		// through entry point activity & login (if the
		// session is expired) once more
		final MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
		if (mainActivity != null && mainActivity.isNotStopped()) {
			mainActivity.finish();
		} else {
			final LoginActivity loginActivity = (LoginActivity) ActivityRegister.getActivity(LoginActivity.class);
			if (loginActivity != null && loginActivity.isNotStopped()) {
				loginActivity.finish();
			}
		}
		Log.v("lock", "MainActivity closed if it was running");

		context.startActivity(intent);
		Log.v("lock", "Started LockActivity");
		// Writing the key after the start lets reLaunchRecordedLock rebuild this same lock from
		// config.
		setPreferenceFlag(unlockPassword, unlockMessage);
	}

	/**
	 * Re-issues the lock with the credentials of the registered lock screen, so a LockActivity
	 * must be registered; this also rewrites the stored key.
	 */
	public void reLaunchLock() {
		lock(runningLockActivity.getUnlockPassword(), runningLockActivity.getUnlockMessage());
	}

	/**
	 * Restores a lock stored by setPreferenceFlag. Example: "abc__hi" splits into ["abc","hi"],
	 * giving password "abc" and message "hi"; "abc__" splits into ["abc"] because String.split
	 * drops trailing empty strings, so the message stays "". A value that splits into nothing is
	 * discarded and the key removed.
	 */
	public void reLaunchRecordedLock(EntryPointActivity activity) {
		String lockValue = configManager.getString(PREF_LOCKED);

		if (lockValue != null) {

			String[] parts = lockValue.split("__");

			if (parts.length == 0) {
				Log.w(TAG, "Invalid _lock string");
				clearPreferenceFlag();
				return;
			} else {
				String password = parts[0];

				Log.d(TAG, "relaunching recorded lock");
				String unlockMess = "";
				if (parts.length > 1) {
					unlockMess = parts[1];
					Log.d(TAG, unlockMess);
				}
				lock(password, unlockMess);
				// Stored after lock() so this activity is finished once the lock screen
				// unregisters.
				pendingEntryPointActivity = activity;
			}
		} else {
			Log.w(TAG, "Trying to relaunch recorded lock without password");
		}
	}

	/**
	 * Dismissal goes through the registered lock screen; with none registered this does nothing.
	 */
	public void unlock() {
		if (runningLockActivity != null) {
			runningLockActivity.dismiss();
		}
	}

	/**
	 * With no last known location nothing is sent; otherwise the fix goes out as a device message
	 * to "track", and both outcomes are only logged.
	 */
	public void locate() {

		Log.i(TAG, "locate");

		Location location = mwLocationManager.getLastLocation(LOCATE_LOCATION_MODE);

		if (location == null) {
			Log.w(TAG, "locate - location is null");
			return;
		}

		TrackPayload payload = TrackPayloadFactory.buildLocationPayload(location);

		CommsManagerListener<Payload> listener = new CommsManagerListener<Payload>() {

			@Override
			public void onRequestSuccess(Payload response) {
				Log.v(TAG, "postDeviceMessage - onRequestSuccess");
			}

			@Override
			public void onRequestFailure(CommsException exception) {
				Log.w(TAG, exception.getMessage());
			}
		};

		mobileWorkerService.getCommsManager().postDeviceMessage(payload, "track", listener);

	}

	/**
	 * The service is stopped last, after every reset has been made through it.
	 */
	public void wipe() {

		Log.i(TAG, "wipe()");

		// clear the activation record to force re-activation
		mobileWorkerService.getActivationManager().resetActivation();

		// clear the comms manager queue
		mobileWorkerService.getCommsManager().onReset();

		// reset app
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();

		if (userManager.getSessionToken() != null) {
			userManager.startLogout(false, false, false);
		}

		mobileWorkerService.stopAndClose();
	}

	@Override
	public void terminate() {
	}

	public void registerLockActivity(LockActivity lockActivity) {
		this.runningLockActivity = lockActivity;
	}

	/**
	 * Clears the stored key so isLockRecorded turns false, finishes any pending entry point, then
	 * starts a new EntryPointActivity so the user goes through the normal start flow again.
	 */
	public void unRegisterLockActivity() {
		this.runningLockActivity = null;
		clearPreferenceFlag();
		if (pendingEntryPointActivity != null) {
			pendingEntryPointActivity.finish();
			pendingEntryPointActivity = null;
		}

		reLaunchEntryPointActivity();
	}

	/**
	 * Reflects only a registered lock screen; a lock stored in config but not on screen reads
	 * false here and true in isLockRecorded.
	 */
	public boolean isLockOn() {
		return runningLockActivity != null;
	}

	public boolean isLockRecorded() {
		String lockValue = configManager.getString(PREF_LOCKED);
		return lockValue == null ? false : true;
	}

	public LockActivity getRunningLockActivity() {
		return runningLockActivity;
	}

	/**
	 * Encodes as password + "__" + message, storing a null message as empty; for example ("abc",
	 * null) gives "abc__".
	 */
	private void setPreferenceFlag(String unlockPass, String unlockMessage) {
		String lockValue = unlockPass + "__" + (unlockMessage == null ? "" : unlockMessage);
		configManager.setString(PREF_LOCKED, lockValue);
	}

	private void clearPreferenceFlag() {
		configManager.remove(PREF_LOCKED);
	}

	private void reLaunchEntryPointActivity() {
		Intent intent = new Intent(context, EntryPointActivity.class);
		// NEW_TASK is needed because the start comes from the application context, not from an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Empties the comms queue without the other wipe steps.
	 */
	public void clearQueue() {
		commsManager.onReset();
	}
}
