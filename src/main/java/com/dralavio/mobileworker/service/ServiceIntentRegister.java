/*
 * Holds the service start intent and the context that launched it in static fields, set by the
 * boot receiver and cleared by the service's stopAndClose. Both getters return null before
 * registration and after clearing.
 */
package com.dralavio.mobileworker.service;

import android.content.Context;
import android.content.Intent;

public class ServiceIntentRegister {
    public static final String TAG = ServiceIntentRegister.class.getSimpleName();
    private static Context launcherContext;
    private static Intent mobileWorkerServiceIntent;

    public static Intent getMobileWorkerServiceIntent() {
        return mobileWorkerServiceIntent;
    }

    public static Context getLauncherContext() {
        return launcherContext;
    }

    public static void registerMobileWorkerServiceIntent(Intent intent, Context launcherContext) {
        mobileWorkerServiceIntent = intent;
        ServiceIntentRegister.launcherContext = launcherContext;
    }

    /**
     * Clears both fields together, matching registration, so the intent and its launcher context
     * are always set or unset as a pair.
     */
    public static void unRegisterMobileWorkerServiceIntent() {
        mobileWorkerServiceIntent = null;
        launcherContext = null;
    }
}
