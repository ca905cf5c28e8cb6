/*
 * Gates the app's start on runtime permissions, then starts and binds the Mobile Worker service
 * and sends the user on to the next screen. onCreate calls checkPermissions, which either goes
 * straight to onAllPermissionsGranted or shows a dialog and then asks the system. Answers arrive
 * in onRequestPermissionsResult. On Android R and later, onAllPermissionsGranted first makes a
 * second request for background location; otherwise it calls startService. Once the service is
 * bound, the connection's onServiceConnected calls launchActivity, which checks the activation
 * token, the lock state and the login state, in that order, to pick the next screen.
 */
package com.dralavio.mobileworker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dralavio.mobileworker.manager.activation.ActivationManager;
import com.dralavio.mobileworker.manager.system.SystemActionManager;
import com.dralavio.mobileworker.manager.user.UserManager;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;
import com.dralavio.mobileworker.service.ServiceIntentRegister;
import com.dralavio.mobileworker.utils.DialogFactory;
import com.dralavio.mobileworker.utils.StringProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EntryPointActivity extends Activity {

	/**
	 * Public because FinishApplicationRunnable also logs under this tag.
	 */
	public static final String TAG = "EntryPointActivity";

	private static final String STAR_MOBILE_PREFIX = "star_mobile_";

	private SharedPreferences preferences;
	/**
	 * Matched against the requestCode in onRequestPermissionsResult to tell the main batch apart
	 * from the later background-location request.
	 */
	private static final int PERMISSIONS_REQUEST_CODE = 2379;
	/**
	 * One above the batch code (2380), so the separate background-location answer gets its own
	 * case.
	 */
	private static final int BACKGROUND_PERMISSION_REQUEST_CODE = PERMISSIONS_REQUEST_CODE + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From here on, getInstance returns this activity.
		instance = this;
		Log.i(TAG, "onCreate");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Nothing else happens in onCreate, so the service is started and bound only after the
		// permission checks pass.
		checkPermissions(); // method called at the end of onCreate
	}

	/**
	 * Stays null until startService runs, which is why onDestroy checks it before unbinding.
	 */
	private MobileWorkerServiceConnection mwServiceConnection;

	/**
	 * Runs from onServiceConnected, so the service managers read through mwServiceConnection are
	 * available here. For example, if the user is activated but the token has expired, the
	 * activation is reset and a blocking dialog leads to ActivationActivity.
	 */
	public void launchActivity() {
		Log.i(TAG, "launch activity...");
		ActivationManager activationManager = mwServiceConnection.getActivationManager();
		UserManager userManager = mwServiceConnection.getUserManager();

		// Expiry is only looked at for an activated device, and this check comes before the lock
		// and login checks.
		if (activationManager.isActivated() && activationManager.isActivationTokenExpired()) {
			Log.w(TAG, "activation token expired");
			// Reset before the dialog, so the activation screen opened from the dialog starts from
			// an unactivated state.
			activationManager.resetActivation();
			DialogFactory.displayBlockingAlertDialog(this, "Activation", StringProvider.getString("activationTokenExpiredMessage", getContext()), new Runnable() {
				@Override
				public void run() {
					getContext().startActivity(new Intent(getContext(), ActivationActivity.class));
					getContext().finish();
				}
			});
			// Returning keeps any other screen from starting while the expiry dialog is open.
			return;
		}

		// A lock that is on, or a recorded one, takes priority over login routing; these branches
		// hand off to SystemActionManager and do not finish this activity here.
		if (mwServiceConnection.getSystemActionManager().isLockOn()) {
			mwServiceConnection.getSystemActionManager().reLaunchLock();
		} else if (mwServiceConnection.getSystemActionManager().isLockRecorded()) {
			mwServiceConnection.getSystemActionManager().reLaunchRecordedLock(this);
		} else {
			// Logged in goes to MainActivity; otherwise activated goes to LoginActivity; otherwise
			// ActivationActivity.
			Intent intent = null;
			if (userManager.isLoggedIn()) {
				Log.i(TAG, "launch main activity");
				intent = new Intent(this, MainActivity.class);
			} else {
				if (activationManager.isActivated()) {
					Log.i(TAG, "launch login activity");
					intent = new Intent(this, LoginActivity.class);
				} else {
					Log.i(TAG, "launch activation activity");
					intent = new Intent(this, ActivationActivity.class);
				}
			}
			startActivity(intent);
			// Finishing removes the entry screen, so Back does not return to it.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Null when permissions never passed, because startService was then never reached.
		if (mwServiceConnection != null) {
			unbindService(mwServiceConnection);
		}
		super.onDestroy();
	}

	private boolean isPermissionGranted(String permission) {
		if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
			Log.v(TAG, "-- permission " + permission + " is NOT granted");
			return false;
		}
		Log.v(TAG, "-- permission " + permission + " is granted");
		return true;
	}


	private void checkPermissions() {
		Log.i(TAG, "checking required permissions...");

		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and
		// background location may be appended below.
		final ArrayList<String> permissionsToGrant = new ArrayList<String>(Arrays.asList(new String[]{
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO,
		}));
		// Only on Q exactly is background location requested with this batch. On R and later it is
		// asked for alone by askBackgroundLocationPermission after this batch is granted; below Q
		// it is not requested at all.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			permissionsToGrant.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}
		// Only permissions not yet held are requested, so a partly granted set asks only for the
		// rest.
		final List<String> permissionsToRequest = new ArrayList<>();
		for (String permission : permissionsToGrant) {
			if (!isPermissionGranted(permission)) {
				permissionsToRequest.add(permission);
			}
		}

		if (permissionsToRequest.isEmpty()) {
			Log.i(TAG, "all permissions have already been granted");
			onAllPermissionsGranted();
		} else {
			// The explanation dialog is shown first; the system request is made only from its
			// callback, once the user dismisses it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogFactory.displayBlockingAlertDialog(getContext(), "Permissions required",
							"You are about to be asked to grant a number of permissions. Mobile Worker requires all of these permissions to function properly.",
							new Runnable() {
								@Override
								public void run() {
									Log.i(TAG, "request permissions");
									ActivityCompat.requestPermissions(getContext(), permissionsToRequest.toArray(new String[]{}), PERMISSIONS_REQUEST_CODE);
								}
							});
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CODE:
				boolean allPermissionsGranted = true;
				// Empty arrays mean the request was interrupted, and this is handled the same as a
				// denial.
				if (permissions.length == 0 || grantResults.length == 0) {
					Log.w(TAG, "permissions request was cancelled");
					onPermissionsNotGranted();
					break;
				}

				// A single denial fails the whole batch; for example, eight granted and one denied
				// still ends in onPermissionsNotGranted.
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						Log.i(TAG, "permission " + permissions[i] + ": GRANTED");

					} else {
						Log.i(TAG, "permission " + permissions[i] + ": DENIED");
						allPermissionsGranted = false;
					}
				}
				if (allPermissionsGranted) {
					onAllPermissionsGranted();
				} else {
					onPermissionsNotGranted();
				}
				break;
			case BACKGROUND_PERMISSION_REQUEST_CODE:
				// A denial is answered as for the first batch, so the service does not start until
				// background location is granted.
				if (isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
					Log.v(TAG, "Background permission granted");
					startService();
				} else {
					Log.w(TAG, "Background permission not granted." );
					onPermissionsNotGranted();
				}
				break;
			default:
				Log.wtf(TAG, "unrecognised request code");
		}
	}


	/**
	 * Despite the log text, on R and later the service starts only after the background-location
	 * answer arrives with code 2380.
	 */
	private void onAllPermissionsGranted() {
		Log.i(TAG, "all required permissions are granted - starting MW service");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			askBackgroundLocationPermission();
		} else {
			startService();
		}
	}

	/**
	 * The service is started and its intent registered only when none is registered yet; in both
	 * cases the intent is then bound, and BIND_AUTO_CREATE creates the service if needed.
	 */
	private void startService() {
		Intent intent = ServiceIntentRegister.getMobileWorkerServiceIntent();
		if (intent == null) {
			intent = new Intent(this, MobileWorkerService.class);
			startService(intent);
			ServiceIntentRegister.registerMobileWorkerServiceIntent(intent, this);
		}
		// An existing connection is reused, so onDestroy unbinds the same object that was bound.
		if (mwServiceConnection == null) {
			mwServiceConnection = new MobileWorkerServiceConnection();
		}
		// On failure this is only logged; onServiceConnected then never fires, so no next screen
		// is launched.
		if (!bindService(intent, mwServiceConnection, BIND_AUTO_CREATE)) {
			Log.e(TAG, "impossible to bind service");
		}
	}

	/**
	 * Binding callback that moves the app on once connected; its getters read from mwService,
	 * which is set by the base class's onServiceConnected.
	 */
	private class MobileWorkerServiceConnection extends MobileWorkerServiceConnectionBase {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			super.onServiceConnected(className, service);

			launchActivity();
		}

		SystemActionManager getSystemActionManager() {
			return mwService.getSystemActionManager();
		}

		ActivationManager getActivationManager() {
			return mwService.getActivationManager();
		}

		public UserManager getUserManager() {
			return mwService.getUserManager();
		}
	}


	/**
	 * Asks for background location alone; the answer comes back under
	 * BACKGROUND_PERMISSION_REQUEST_CODE.
	 */
	private void askBackgroundLocationPermission() {
		String backgroundPermission[] = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
		ActivityCompat.requestPermissions(getContext(), backgroundPermission, BACKGROUND_PERMISSION_REQUEST_CODE);
	}

	/**
	 * The dialog's callback finishes this activity, so the app goes no further until the user
	 * restarts it.
	 */
	private void onPermissionsNotGranted() {
		Log.w(TAG, "not all required permissions have been granted!");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogFactory.displayBlockingAlertDialog(getContext(),
						"Missing required permissions",
						"Mobile Worker requires all of the requested permissions in order to function. Please restart the app or navigate to the Android settings and enable the permissions from there (Settings > Applications > Mobile Worker > Permissions)",
						new Runnable() {
							@Override
							public void run() {
								EntryPointActivity.this.finish();
							}
						});
			}
		});
	}


	/**** singleton stuff *****/
	private static EntryPointActivity instance;

	public static EntryPointActivity getInstance() {
		return instance;
	}

	/**
	 * Returns this activity typed as Activity, so anonymous Runnables, where "this" means the
	 * Runnable, can still reach the activity.
	 */
	public Activity getContext() {
		return this;
	}
}
