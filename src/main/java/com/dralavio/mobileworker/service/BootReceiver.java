/*
 * Starts the background service whenever a broadcast reaches this receiver, and records the start
 * intent both in a static field and in the service intent register, with the receiving context as
 * the launcher context.
 */
package com.dralavio.mobileworker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    public static final String TAG = BootReceiver.class.getSimpleName();
    private static Intent mobileWorkerServiceIntent;

    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        // Each broadcast builds a new intent and overwrites the static one;
        // getMobileWorkerServiceIntent returns null until the first broadcast.
        mobileWorkerServiceIntent = new Intent(context, MobileWorkerService.class);
        context.startService(mobileWorkerServiceIntent);
        ServiceIntentRegister.registerMobileWorkerServiceIntent(mobileWorkerServiceIntent, context);
    }

    public static Intent getMobileWorkerServiceIntent() {
        return mobileWorkerServiceIntent;
    }
}
