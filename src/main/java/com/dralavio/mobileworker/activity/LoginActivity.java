/*
 * Login screen that keeps a long-lived service running and signs the user in through it. onCreate
 * starts and registers the service intent when none is registered, binds through
 * mwServiceConnection, and prefills the form from the default SharedPreferences. The login button
 * calls login(), which shows a modal progress dialog, sets a listener on the UserManager reached
 * through the connection, and starts the request. The listener's callbacks write the preferences,
 * then switch to the UI thread to close the dialog and either open MainActivity or show an alert.
 * login() reaches the service through the connection, so it depends on the bind made in onCreate.
 */
package com.dralavio.mobileworker.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.comms.session.LoginException;
import com.dralavio.mobileworker.manager.comms.OnLoginListener;
import com.dralavio.mobileworker.manager.user.UserManager;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;
import com.dralavio.mobileworker.service.ServiceIntentRegister;
import com.dralavio.mobileworker.utils.DialogFactory;
import com.dralavio.mobileworker.utils.StringProvider;

/**
 * Login screen. Binds to the MobileWorker service, prefills the last used
 * credentials and opens the main activity once the login succeeds.
 */
public class LoginActivity extends MobileWorkerActivity {
    /**
     * Class Name
     */
    public static final String TAG = "LoginActivity";

    /**
     * Preferences
     */
    private SharedPreferences prefs;

    /**
     * Connection passed to bindService and unbindService; getUserManager and the AboutDialog reach
     * the service through it. onCreate replaces it before binding, so the instance bound is the
     * one unbound in onDestroy.
     */
    private MobileWorkerServiceConnection mwServiceConnection = new MobileWorkerServiceConnection();

    /**
     * Kept as a field so the login callbacks and onDestroy can close the same dialog; onDestroy
     * sets it back to null.
     */
    private ProgressDialog progressDialog;

    /* (non-Javadoc)
     * @see MobileWorkerActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mwServiceConnection = new MobileWorkerServiceConnection();
        setContentView(R.layout.activity_login);

        // With no registered intent the service is started and its intent registered first, so the
        // bindService call below can read it back from the register.
        if (ServiceIntentRegister.getMobileWorkerServiceIntent() == null) {
            // there is no service
            Log.w(TAG, "There is no registered service. Starting a new one now now.");
            Intent intent = new Intent(this, MobileWorkerService.class);
            // A started service, unlike a bound-only one, keeps running after this activity
            // unbinds in onDestroy.
            startService(intent);
            ServiceIntentRegister.registerMobileWorkerServiceIntent(intent, this);
        }
        {
            // always bind to the service
            boolean bound = bindService(
                    ServiceIntentRegister.getMobileWorkerServiceIntent(),
                    mwServiceConnection, Context.BIND_AUTO_CREATE);
            // A failed bind is only logged, and onCreate carries on building the screen.
            if (!bound) {
                Log.e(TAG, "impossible to bind service");
            }
        }

        // Getting preferences
        Context context = this.getApplicationContext();
        // The listeners below and the login callbacks all read and write this same preferences
        // object.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final EditText usernameET = (EditText) findViewById(R.id.editTextUsername);
        final EditText passwordET = (EditText) findViewById(R.id.editTextPassword);

        // Prefill
        usernameET.setText(prefs.getString("last_logged_username", ""));
        // The password is prefilled only when remember_password is true; the username is always
        // set, to an empty string when none was stored.
        if (prefs.getBoolean("remember_password", false)) {
            passwordET.setText(prefs.getString("last_logged_password", ""));
        }

        // The checkbox stays hidden unless display_remember_password is set. Its state mirrors
        // remember_password, and each toggle is saved at once, so onLoginSuccess reads the new
        // value.
        if (prefs.getBoolean("display_remember_password", false)) {
            CheckBox cb = (CheckBox) findViewById(R.id.checkBoxRememberPassword);
            cb.setVisibility(View.VISIBLE);
            cb.setChecked(prefs.getBoolean("remember_password", false));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("remember_password", isChecked);
                    // commit writes synchronously, so the value is stored before the listener
                    // returns.
                    editor.commit();
                }
            });
        }

        final Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fields are read at click time, so edits made after prefilling are the ones
                // sent.
                String username = usernameET.getText().toString();
                String password = passwordET.getText().toString();


                login(username, password);
            }

        });

        // Initializing the link to the privacy page
        if (prefs.contains("privacy_url")) {
            // The privacy link is wired only when privacy_url exists. The URL is read again at
            // each click, so a changed setting is used without recreating the screen.
            TextView textViewPrivacy = (TextView) findViewById(R.id.textViewPrivacy);
            textViewPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = prefs.getString("privacy_url", "");
                    Log.d(TAG, "url = " + url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });

            // Setting the link label
            if (prefs.contains("privacy_link_name")) {
                // Without privacy_link_name the label keeps its text from the layout.
                textViewPrivacy.setText(prefs.getString("privacy_link_name", ""));
            }
        }
    }


    /**
     * Shows a blocking progress dialog, sets the login listener, then starts the login with the
     * device identifiers from the connection's DeviceInfoManager. The outcome arrives later
     * through the listener, not as a return value.
     */
    private void login(String username, String password) {
        progressDialog = new ProgressDialog(this,
                com.dralavio.mobileworker.R.style.TransparentProgressDialog);
        progressDialog.show();
        // The custom layout is set after show(), replacing the content the dialog created when it
        // was shown.
        progressDialog.setContentView(R.layout.progressdialog);
        // Back cannot dismiss the dialog; it closes only in a login callback or in onDestroy.
        progressDialog.setCancelable(false);
        UserManager userManager = mwServiceConnection.getUserManager();
        // The listener is set before login is called, so it is in place when the request starts.
        userManager.setOnLoginListener(new OnLoginListener() {

            @Override
            public void onLoginSuccess(String username) {
                // The username comes from the callback and the password from login's parameter.
                // The password is stored only if remember_password is true at the moment of
                // success.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_logged_username", username);
                if (prefs.getBoolean("remember_password", false)) {
                    editor.putString("last_logged_password", password);
                }
                editor.commit();
                // Dialog and activity calls are posted to the UI thread, since the callback may
                // arrive on another thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        LoginActivity.this.startActivity(intent);
                        // Finishing after starting MainActivity removes the login screen from the
                        // back stack, so Back from the main screen does not return here.
                        LoginActivity.this.finish();
                    }
                });
            }


            @Override
            public void onLoginFailure(LoginException.Reason reason) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Each reason maps to a title and message key pair resolved by
                        // StringProvider. For example, MAX_SESSIONS shows loginSessionExistsTitle
                        // and loginSessionExistsMessage. The form stays filled, so the user can
                        // retry.
                        switch (reason) {
                            case BAD_LOGIN:
                                DialogFactory.displayAlertDialog(
                                        LoginActivity.this,
                                        StringProvider.getString("wrongLoginTitle", LoginActivity.this),
                                        StringProvider.getString("wrongLoginMessage", LoginActivity.this)
                                );
                                break;
                            case BAD_DEVICE:
                                DialogFactory.displayAlertDialog(
                                        LoginActivity.this,
                                        StringProvider.getString("loginBadDeviceTitle", LoginActivity.this),
                                        StringProvider.getString("loginBadDeviceMessage", LoginActivity.this)
                                );
                                break;
                            case MAX_SESSIONS:
                                DialogFactory.displayAlertDialog(
                                        LoginActivity.this,
                                        StringProvider.getString("loginSessionExistsTitle", LoginActivity.this),
                                        StringProvider.getString("loginSessionExistsMessage", LoginActivity.this)
                                );
                                break;
                            case COMMS_FAILURE:
                                DialogFactory.displayAlertDialog(
                                        LoginActivity.this,
                                        StringProvider.getString("loginNetworkProblemTitle", LoginActivity.this),
                                        StringProvider.getString("loginNetworkProblemMessage", LoginActivity.this)
                                );
                                break;
                        }
                    }
                });
            }
        });

        userManager.login(username, password,
                mwServiceConnection.getDeviceInfoManager().getDeviceIdentifiers());
    }

    @Override
    protected void onDestroy() {
        // The login answer may come after a pause; the dialog closes with the screen at the latest
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (mwServiceConnection != null) {
            // Pairs with the bindService call in onCreate.
            unbindService(mwServiceConnection);
        }

        // super runs last, so MobileWorkerActivity unregisters this activity from ActivityRegister
        // only after the unbind.
        super.onDestroy();
    }


    /**
     * Adds only access to the user manager. mwService is read from the base class at each call.
     */
    private class MobileWorkerServiceConnection extends MobileWorkerServiceConnectionBase {

        /**
         * @return the user manager of the bound service
         */
        public UserManager getUserManager() {
            return mwService.getUserManager();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added without ids. onOptionsItemSelected tells them apart by comparing titles
        // with these same string resources.
        menu.add(getString(R.string.menuItemSettings));
        menu.add(getString(R.string.menuItemAbout));
        menu.add(getString(R.string.menuItemHelp));
        menu.add(getString(R.string.menuItemExit));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String menuItemText = item.getTitle().toString();

        if (menuItemText.equals(getString(R.string.menuItemSettings))) {
            startActivity(new Intent(LoginActivity.this, SettingsActivity.class));

        } else if (menuItemText.equals(getString(R.string.menuItemAbout))) {
            Log.i(TAG, "open About");
            AboutDialog dialog = new AboutDialog(this, mwServiceConnection);
            dialog.show();

        } else if (menuItemText.equals(getString(R.string.menuItemHelp))) {
            startActivity(new Intent(this, HelpActivity.class));

        } else if (menuItemText.equals(getString(R.string.menuItemExit))) {
            // Exit only finishes this activity; onDestroy then closes the dialog and unbinds.
            finish();
        }
        // Every item, matched or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
