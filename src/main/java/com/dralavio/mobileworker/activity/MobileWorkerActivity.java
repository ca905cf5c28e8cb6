package com.dralavio.mobileworker.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dralavio.mobileworker.service.ActivityRegister;

public abstract class MobileWorkerActivity extends AppCompatActivity {

    /**
     * Logging tag
     */
    private static String TAG = "MobileWorkerActivity";

    /**
     * Set to true in onCreate and onResume, and to false in onPause.
     * Background threads can check it to know whether the activity is still
     * in foreground.
     */
    private boolean onFront;

    /**
     * Set to true in onCreate and onStart, and to false in onStop. Background
     * threads can use it to stop themselves.
     */
    private boolean notStopped;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register the activity so the service can be started and stopped
        // along with the activities
        ActivityRegister.register(this);
        onFront = true;
        notStopped = true;

        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        ActivityRegister.unregister(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");

        onFront = true;
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        onFront = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        notStopped = true;
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
        notStopped = false;
    }

    /**
     * By default this is set to true. It will be set to false when the
     * activity is paused.
     *
     * @return <b>true</b> is the activity is on front and <b>false</b>
     * otherwise.
     */
    public boolean isOnFront() {
        return onFront;
    }

    /**
     * This boolean is set to <b>true</b> in {@link #onCreate(android.os.Bundle)}
     * and {@link #onStart()} and set to <b>false</b> in {@link #onStop()}. You
     * should make sure to override those methods if you rely on this boolean in
     * your Activity.
     *
     * @return <b>true</b> if the activity has not been stopped,
     * <b>false</b> if the activity has been stopped
     */
    public boolean isNotStopped() {
        return notStopped;
    }

}
