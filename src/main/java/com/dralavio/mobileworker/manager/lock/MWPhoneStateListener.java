package com.dralavio.mobileworker.manager.lock;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 *  The MWPhoneStateListener is used to intercept phone calls and skip them automatically
 */
public class MWPhoneStateListener extends PhoneStateListener {
	private static final String TAG = "MyPhoneStateListener";
	private Context context;

	public MWPhoneStateListener(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// Only the ringing state is acted on. Idle and off-hook are ignored.
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// We implement incoming call detection to block any call-in.
				// Disables the default call-in sound
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// The ringer is muted before the call is ended, so the phone does not ring while
				// the call is cut.
				audioManager.setStreamMute(AudioManager.STREAM_RING, true);

				// ends the incoming call
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

				Class<?> classForName;
				try {
					classForName = Class.forName(tm.getClass().getName());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return;
				}

				Log.i(TAG, "Blocking call from " + incomingNumber);
				Method method;
				try {
					// getITelephony is not public TelephonyManager API, so it is looked up by
					// reflection and made accessible.
					method = classForName.getDeclaredMethod("getITelephony");
					method.setAccessible(true);
					Object telephonyService = method.invoke(tm); // Get the internal ITelephony object
					classForName = Class.forName(telephonyService.getClass().getName()); // Get its class
					method = classForName.getDeclaredMethod("endCall");
					method.setAccessible(true);
					method.invoke(telephonyService); // Invoke endCallMethod of this object (using its class)
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Restores the default call-in sound
				audioManager.setStreamMute(AudioManager.STREAM_RING, false);
				break;
		}
	}
}
