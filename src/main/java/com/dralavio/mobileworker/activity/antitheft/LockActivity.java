/*
 * Shows a full-screen lock prompt that stays open until the user types the password carried in the
 * launching intent's "password" extra. onCreate binds the mobile worker service, and the
 * connection's onServiceConnected callback registers this activity with the service's system
 * action manager. dismiss unregisters it and then finishes, and onDestroy unbinds the connection.
 * The password and optional message are read once from the intent and kept for the activity's
 * lifetime.
 */
package com.dralavio.mobileworker.activity.antitheft;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.manager.system.SystemActionManager;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;
import com.dralavio.mobileworker.service.ServiceIntentRegister;
import com.dralavio.mobileworker.utils.DialogFactory;

public class LockActivity extends Activity {

    public static final String TAG = "LockActivity";
    private String unlockPassword;

    private String unlockMessage;
    /**
     * Created in onCreate and shared by register, unregister and onDestroy, so it must exist
     * before any of them runs.
     */
    private MobileWorkerServiceConnection mwServiceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mwServiceConnection = new MobileWorkerServiceConnection();
        // A failed bind is only logged and the lock screen still appears; registration happens
        // only through onServiceConnected.
        if (!bindService(ServiceIntentRegister.getMobileWorkerServiceIntent(), mwServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "impossible to bind service");
        }
        setContentView(R.layout.lock);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If the extra is absent this stays null, and String.equals(null) is false, so no typed
        // text matches.
        unlockPassword = getIntent().getStringExtra("password");
        unlockMessage = getIntent().getStringExtra("unlockMessage");
        if (unlockMessage != null) {
            TextView unlockMessageView = (TextView) findViewById(R.id.textViewLockMessage);
            unlockMessageView.setText(unlockMessage);
        }
        Log.d(TAG, "unlocking password received");
        final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        Button unlockButton = (Button) findViewById(R.id.unlockButton);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison is exact and case-sensitive: "1234 " or "abc" will not match
                // "1234" or "ABC".
                if (passwordEditText.getText().toString().equals(unlockPassword)) {
                    dismiss();
                } else {
                    DialogFactory.displayAlertDialog(getContext(), "Invalid Password", getString(R.string.wrongUnlockPassword));
                }
            }
        });
    }

    /**
     * Called from onServiceConnected once the binder is available; a disconnected service is
     * logged instead of thrown.
     */
    public void register() {
        try {
            mwServiceConnection.getSystemActionManager().registerLockActivity(this);
        } catch (MobileWorkerServiceConnectionBase.ServiceDisconnectedException e) {
            Log.e(TAG, "Service disconnected", e);
        }
    }

    public void unregister() {
        try {
            mwServiceConnection.getSystemActionManager().unRegisterLockActivity();
        } catch (MobileWorkerServiceConnectionBase.ServiceDisconnectedException e) {
            Log.e(TAG, "Service disconnected", e);
        }
    }

    /**
     * Unregisters before finishing so the manager is told while the service is still bound;
     * unbinding waits for onDestroy.
     */
    public void dismiss() {
        unregister();
        finish();
    }

    public String getUnlockPassword() {
        return unlockPassword;
    }

    public String getUnlockMessage() {
        return unlockMessage;
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made with the same connection object in onCreate.
        unbindService(mwServiceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skips Activity's default key handling for every key and reports each key as unhandled.
        return false;
    }

    /**
     * Lets the anonymous click listener pass the activity as a dialog context, where plain this
     * would be the listener.
     */
    public Context getContext() {
        return this;
    }

    /**
     * Class for interacting with the main interface of the mobile worker service.
     */
    private class MobileWorkerServiceConnection extends MobileWorkerServiceConnectionBase {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            super.onServiceConnected(name, service);
            // Registration waits for this callback because getSystemActionManager checks the
            // service state before using mwService.
            LockActivity.this.register();
        }

        SystemActionManager getSystemActionManager() throws ServiceDisconnectedException {
            // Runs before mwService is read; its ServiceDisconnectedException is caught and logged
            // by register and unregister.
            checkServiceState();
            return mwService.getSystemActionManager();
        }
    }
}
