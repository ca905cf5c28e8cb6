/*
 * A Runnable that, when run, logs under EntryPointActivity's tag and finishes the
 * EntryPointActivity it was built with.
 */
package com.dralavio.mobileworker.activity;

import android.util.Log;

/**
 * Runnable executed when application should be terminated;
 */
class FinishApplicationRunnable implements Runnable{

	final EntryPointActivity activity;

	FinishApplicationRunnable(EntryPointActivity act) {
		super();
		activity = act;
	}

	@Override
	public void run() {
		Log.v(EntryPointActivity.TAG, "finishing application");
		activity.finish();
	}

}
