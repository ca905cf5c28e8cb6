/*
 * Shows the app's preference screen, where a printer can be picked and the password changed, and
 * where hidden expert entries act on a bound background service once unlocked. onCreate binds the
 * service and inflates the settings XML. It then removes the expert preferences from the screen
 * but keeps them in fields, so switchExpertMode can add them back. That switch is reached either
 * through a password dialog from the options menu or by typing an unlock word, which onKeyDown
 * tracks with CharLimitedStack. The reset, queue-view and simulation listeners are attached only
 * when the inner connection's onServiceConnected runs. The chosen printer is kept in default
 * shared preferences, which a reset clears.
 */
package com.dralavio.mobileworker.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;
import com.dralavio.mobileworker.service.ServiceIntentRegister;
import com.dralavio.mobileworker.utils.DebugHelper;
import com.dralavio.mobileworker.utils.DialogFactory;
import com.dralavio.mobileworker.utils.StringProvider;

public class SettingsActivity extends PreferenceActivity {

	private static final String TAG = "SettingsActivity";

	/**
	 * The first value is handed to the options-menu password dialog; the second is compared
	 * against the last six letters typed in onKeyDown.
	 */
	private static final String EXPERT_PASSWORD = "sitsit";
	private static final String EXPERT_MODE_UNLOCK = "sitsit";

	/**
	 * These keys must match the preference keys in R.xml.settings, because findPreference looks
	 * preferences up by key.
	 */
	public final static String ACTIVATION_URL = "activation_url";
	public static final String SERVER_URL = "server_url";
	public static final String WA_DEBUG_ENABLED = "wa_debug_enabled";
	public static final String CHANGE_PASSWORD_BUTTON = "changePasswordButton";
	public static final String CHECK_QUEUE_BUTTON = "checkQueueButton";
	public static final String SIMULATE_MAN_DOWN_BUTTON = "simulateManDownButton";
	public static final String FORCE_LOGOUT_BUTTON = "forceLogoutButton";
	public static final String CLEAR_QUEUE_BUTTON = "clearQueueButton";
	public static final String SIMULATE_SOS_BUTTON = "simulateSosButton";

	public static final String RESET_BUTTON = "resetButton";
	/**
	 * The password the reset dialog asks for before it shows the second, plain confirmation.
	 */
	public static final String RESET_PASSWORD = "I999";

    private PreferenceScreen preferenceScreen;
	private Preference resetButton;
	private Preference printerButton;
	private Preference activationPreference;
	private Preference serverPreference;
	private Preference waDebugEnabled;
    private Preference changePasswordButton;
	private Preference checkQueueButton;
	private Preference simulateManDownButton;
	private Preference simulateSosButton;
	private Preference forceLogoutButton;
	private Preference clearQueueButton;

	/**
	 * Set by switchExpertMode and never cleared afterwards; while it is true, onKeyDown stops
	 * collecting letters.
	 */
	private boolean expertMode;

	MobileWorkerServiceConnection mwServiceConnection = new MobileWorkerServiceConnection();
	/**
	 * Set whenever onCreate finds a registered service intent, even if bindService returns false;
	 * onDestroy unbinds only when this flag is set.
	 */
	private boolean serviceBound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mwServiceConnection = new MobileWorkerServiceConnection();

		// Without a registered intent nothing is bound, so onServiceConnected never runs and the
		// listeners it would attach are never set.
		if(ServiceIntentRegister.getMobileWorkerServiceIntent() != null) {
			serviceBound = true;
			boolean bindSuccessful = bindService(ServiceIntentRegister.getMobileWorkerServiceIntent(), mwServiceConnection, Context.BIND_AUTO_CREATE);
			if (!bindSuccessful) {
				Log.e(TAG, "impossible to bind service");
			}
		} else {
			Log.e(TAG, "No service intent registered.");
		}

		setTitle(getString(R.string.app_name) + " - Settings");
		addPreferencesFromResource(R.xml.settings);

		preferenceScreen = getPreferenceScreen();

		// Every lookup happens before the removals below, because findPreference only searches
		// preferences still attached to the screen.
		activationPreference = findPreference(ACTIVATION_URL);
		serverPreference = findPreference(SERVER_URL);
		waDebugEnabled = findPreference(WA_DEBUG_ENABLED);
		changePasswordButton = findPreference(CHANGE_PASSWORD_BUTTON);
		checkQueueButton = findPreference(CHECK_QUEUE_BUTTON);
		forceLogoutButton = findPreference(FORCE_LOGOUT_BUTTON);
		clearQueueButton = findPreference(CLEAR_QUEUE_BUTTON);
		simulateManDownButton = findPreference(SIMULATE_MAN_DOWN_BUTTON);
		simulateSosButton = findPreference(SIMULATE_SOS_BUTTON);

		// Expert preferences stay hidden until expert mode is switched on
		preferenceScreen.removePreference(checkQueueButton);

		preferenceScreen.removePreference(activationPreference);
		preferenceScreen.removePreference(serverPreference);
		preferenceScreen.removePreference(waDebugEnabled);
		preferenceScreen.removePreference(forceLogoutButton);
		preferenceScreen.removePreference(clearQueueButton);
		preferenceScreen.removePreference(simulateManDownButton);
		preferenceScreen.removePreference(simulateSosButton);

		expertMode = false;
		resetButton = findPreference(RESET_BUTTON);
		printerButton = findPreference("printerButton");
		printerButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent serverIntent = new Intent(SettingsActivity.this, DeviceListActivity.class);
						// Request code 0 is never checked: onActivityResult treats any returned
						// intent as a device pick.
						startActivityForResult(serverIntent, 0);
						return true;
					}
				});
				
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);	
		// The summary shows the stored printer name, or "none" when nothing has been chosen yet or
		// a reset has cleared preferences.
		printerButton.setSummary(prefs.getString("printer_name", "none"));
		
		changePasswordButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsActivity.this, ChangePasswordActivity.class));
				return true;
			}
		});

		forceLogoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.d(TAG, "Force logout");
				// The call goes through the connection, which logs and returns instead of failing
				// when no service is available.
				mwServiceConnection.forceLogout();
				return true;
			}
		});

		clearQueueButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.d(TAG, "Clear queue");
				mwServiceConnection.clearQueue();
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);	
		// Repeated here so the summary is current each time the screen comes back to the
		// foreground, not only when it is created.
		printerButton.setSummary(prefs.getString("printer_name", "none"));
	}


    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Expert mode");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Matched by title text, so this literal must stay identical to the one added in
		// onCreateOptionsMenu.
		if (item.getTitle().equals("Expert mode")) {
			DialogFactory.displayPasswordConfirmDialog(this, getString(R.string.expert_password_prompt_title),
						getString(R.string.expert_password_prompt), EXPERT_PASSWORD, new Runnable() {
							@Override
							public void run() {
								switchExpertMode();
							}
						});
		}
		return super.onOptionsItemSelected(item);
	}

	private CharLimitedStack latestPressedLetters = new CharLimitedStack(6);

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (expertMode) {
			return super.onKeyDown(keyCode, event);
		}

		// getUnicodeChar returns 0 for keys with no character, and isLetter rejects that, so only
		// letter keys reach the buffer.
		char currentInput = (char) event.getUnicodeChar();
		if (Character.isLetter(currentInput)) {

			latestPressedLetters.add(currentInput);

			// The buffer keeps only the last six letters. For example, typing "xy" followed by the
			// six unlock letters still matches, because x and y have been shifted out. At length 6
			// the buffer is full, and toString returns the whole window.
			if (latestPressedLetters.getLength() == 6 && latestPressedLetters.toString().equals(EXPERT_MODE_UNLOCK)) {
				switchExpertMode();
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onDestroy() {
		if (serviceBound) {
			unbindService(mwServiceConnection);
		}

		super.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the intent's presence is checked; a result that carries no intent leaves the stored
        // printer unchanged.
        if(intent != null)
		{
		    String address = intent.getExtras().getString("device_address");
		    String name = intent.getExtras().getString("device_name");

			printerButton.setSummary(name);

		    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
		    editor.putString("printer_name", name);
		    editor.putString("printer_address", address);
		    // commit writes synchronously, so onResume, which runs after this callback, reads the
		    // new name.
		    editor.commit();
		}
    }

	/**
	 * Puts every hidden preference back on the screen and marks expert mode on, which also ends
	 * letter tracking in onKeyDown.
	 */
	private void switchExpertMode() {
		preferenceScreen.addPreference(activationPreference);
		preferenceScreen.addPreference(serverPreference);
		preferenceScreen.addPreference(waDebugEnabled);
		preferenceScreen.addPreference(checkQueueButton);
		preferenceScreen.addPreference(forceLogoutButton);
		preferenceScreen.addPreference(clearQueueButton);
		preferenceScreen.addPreference(simulateManDownButton);
		preferenceScreen.addPreference(simulateSosButton);
		expertMode = true;
	}

	/**
	 * Lets the anonymous listeners inside the inner class pass the activity as a Context without
	 * qualifying this.
	 */
	private Context getContext() {
		return this;
	}

	/**
	 * The connection whose callback wires up the service-backed preferences; it also exposes the
	 * reset, logout and queue actions that the listeners call.
	 */
	private class MobileWorkerServiceConnection extends MobileWorkerServiceConnectionBase {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The base implementation runs first; only after it does the code below read
            // mwService.
            super.onServiceConnected(name, service);

			// Password change is offered only if a user is logged in when the connection is made;
			// the entry is not added back later.
			if (!mwService.getUserManager().isLoggedIn()) {
				preferenceScreen.removePreference(changePasswordButton);
			}

			// When the device info manager is missing, none of the reset, queue and simulation
			// listeners are attached, so clicking those entries does nothing.
			if (mwService.getDeviceInfoManager() == null) {
				Log.e("MobileWorkerServiceConn", "Device Info Manager not available");
			} else {

				resetButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Log.i("MobileWorkerServiceConn", "RESET");
						// Reset takes two steps: the password dialog's callback opens a plain
						// confirmation, and only that confirmation's callback resets the data and
						// closes the screen.
						DialogFactory.displayPasswordConfirmDialog(getContext(), "Reset",
								StringProvider.getString("resetPasswordMessage", getContext()), RESET_PASSWORD,
								new Runnable() {
									@Override
									public void run() {
										DialogFactory.displayConfirmDialog(getContext(), "Reset",
												StringProvider.getString("resetConfirmMessage", getContext()), new Runnable() {
													@Override
													public void run() {
														try {
															mwServiceConnection.resetAppData();
															finish();
														} catch (MobileWorkerServiceConnectionBase.ServiceDisconnectedException e) {
															// A lost service connection is only printed, and the
															// activity stays open.
															e.printStackTrace();
														}
													}
												});
									}
								});
						return true;
					}
				});

				checkQueueButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// mwService is checked again on every click rather than relying on its
						// state when the listener was attached.
						if (mwService == null) {
							Log.e("MobileWorkerServiceConn", "mwService is null");
							return true;
						} else {
							DebugHelper.showContentOfQueuesInDialog(SettingsActivity.this, mwService);
						}
						return true;
					}
				});

				simulateManDownButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (mwService == null) {
							Log.e("MobileWorkerServiceConn", "mwService is null");
							return true;
						} else {
							DebugHelper.simulateAccelerometerFallEvent(SettingsActivity.this, mwService);
						}
						return true;
					}
				});

				simulateSosButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (mwService == null) {
							Log.e("MobileWorkerServiceConn", "mwService is null");
							return true;
						} else {
							DebugHelper.simulateSosEvent(SettingsActivity.this, mwService);
						}
						return true;
					}
				});
			}
		}

		/**
         * Resets the application to idle state and removes all configuration data.
         */
        public void resetAppData() throws MobileWorkerServiceConnectionBase.ServiceDisconnectedException {
            Log.i("MobileWorkerServiceConn", "resetAppData()");
            checkServiceState();
            // The steps run in order: activation and communication state are reset, all default
            // preferences are cleared, logout runs only when a session token exists, and the
            // service is stopped last.
            mwService.getActivationManager().resetActivation();
            mwService.getCommsManager().onReset();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			// clear wipes every key in the default preferences, including printer_name and
			// printer_address written by onActivityResult.
			editor.clear();
			editor.commit();
			if(mwService.getUserManager().getSessionToken()!=null){
				mwService.getUserManager().startLogout(false, false, false);
			}
			mwService.stopAndClose();
        }

		public void forceLogout() {
			if (mwService == null) {
				Log.e("MobileWorkerServiceConn", "mwService is null");
				return;
			}
			mwService.getUserManager().startLogout(false, false, true);
		}

		public void clearQueue() {
			if (mwService == null) {
				Log.e("MobileWorkerServiceConn", "mwService is null");
				return;
			}
			// This is the same communications reset that resetAppData performs, without touching
			// activation or preferences.
			mwService.getCommsManager().onReset();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////

	class CharLimitedStack {

		public static final String TAG = "CharLimitedStack";

		/**
		 * Letters are held oldest first in slots 0 to length-1; length never goes past maxSize,
		 * because add shifts the oldest letter out when the buffer is full.
		 */
		private char[] items;
		private int length;
		private int maxSize;

		public CharLimitedStack(int maxSize) {
			this.maxSize = maxSize;
			this.items = new char[maxSize];
		}

		public void add(char element) {
			// With maxSize 6 and contents abcdef, adding g shifts them to bcdef, lowers length to
			// 5, then stores g in slot 5, giving bcdefg.
			if (isFull()) {
				shiftLeft();
			}
			items[length] = element;
			length++;
		}

		private void shiftLeft() {
			for (int i = 0; i < length - 1; i++) {
				items[i] = items[i+1];
			}
			length--;
		}

		/**
		 * Returns only the used part of the buffer
		 */
		public char[] toArray() {
			// A full buffer returns the backing array itself; a partly filled one is copied into a
			// new array of exactly length chars.
			if(isFull()) {
				return items;
			}

			char[] chars = new char[length];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = items[i];
			}

			return chars;
		}

		@Override
		public String toString()  {
			char[] chars = toArray();

			return new String(chars);
		}

		public boolean isFull() {
			return (length == maxSize);
		}

		public int getLength() {
			return length;
		}
	}

}
