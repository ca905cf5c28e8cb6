/*
 * Application subclass whose only added behaviour on creation is a verbose log line before the
 * framework's own setup.
 */
package com.dralavio.mobileworker.service;

import android.app.Application;
import android.util.Log;

public class MobileWorkerApplication extends Application {
    private static final String TAG = "MobileWorkerApplication";

    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();
    }
}
