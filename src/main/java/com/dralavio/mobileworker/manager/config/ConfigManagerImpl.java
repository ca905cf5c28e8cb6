/*
 * Keeps application settings in the default SharedPreferences and seeds them from a bundled
 * properties asset. initialize must run before any getter, setter or remove, since it assigns the
 * preferences field they all use. Seeding writes only keys that are not yet stored, so values
 * written later through the setters survive each new initialize. Every setter and remove opens its
 * own editor and commits at once. Getters return null, 0 or false for a key that is absent.
 */
package com.dralavio.mobileworker.manager.config;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dralavio.mobileworker.service.MobileWorkerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigManagerImpl implements ConfigManager {

    private SharedPreferences preferences;

    public static final String TAG = "ConfigManagerImpl";

    /**
     * Fetches application properties from config/config.properties in the
     * assets folder and initializes values missing from shared preferences
     *
     * @param mobileWorkerService The main service, used for its application context
     */
    @Override
    public void initialize(MobileWorkerService mobileWorkerService) {

        // Default shared preferences from the application context, so every instance of this class
        // reads and writes the same store.
        preferences =
                PreferenceManager.getDefaultSharedPreferences(mobileWorkerService.getApplicationContext().getApplicationContext());

        SharedPreferences.Editor editor = preferences.edit();


        Properties props = fetchProperties(mobileWorkerService.getApplicationContext().getAssets());
        if(props != null) {
            // Only the exact string "true" seeds the flag as true; any other text, such as "True"
            // or "yes", is stored as false.
            if(!preferences.contains("sound_enabled")) editor.putBoolean("sound_enabled", props.getProperty("sound_enabled").equals("true"));

            if(!preferences.contains("activation_url")) editor.putString("activation_url", props.getProperty("activation_url"));
            if(!preferences.contains("worker_auth_url")) editor.putString("worker_auth_url", props.getProperty("worker_auth_url"));

            // The properties key default_server_url is stored under server_url; every other seeded
            // key keeps its property name.
            if(!preferences.contains("server_url")) editor.putString("server_url", props.getProperty("default_server_url"));
            if(!preferences.contains("default_help_url")) editor.putString("default_help_url", props.getProperty("default_help_url"));
            // A non-numeric value makes parseInt throw NumberFormatException, which ends
            // initialize before the commit, so none of the seeded values are saved.
            if(!preferences.contains("default_message_queue_interval")) editor.putInt("default_message_queue_interval", Integer.parseInt(props.getProperty("default_message_queue_interval")));

            if (!preferences.contains("workflow_app_load_timeout_seconds")) {
                editor.putInt("workflow_app_load_timeout_seconds", Integer.parseInt(props.getProperty("workflow_app_load_timeout_seconds")));
            }

            // One commit writes all newly seeded keys together.
            editor.commit();
        } else {
            // With no readable asset nothing is seeded, and reads of these keys fall back to the
            // getter defaults.
            Log.e(TAG, "failed to initialise preferences from properties");
        }


    }

    @Override
    public void terminate() {

    }

    @Override
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public int getInt(String key) {
        // An absent key reads as 0, which a caller cannot tell apart from a stored 0.
        return preferences.getInt(key, 0);
    }

    @Override
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    @Override
    public void setString(String key, String value) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public void setInt(String key, int value) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    @Override
    public void setBoolean(String key, boolean value) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Static helper for initialize; a null result tells it to skip seeding.
     */
    private static Properties fetchProperties(AssetManager assetManager) {
        // import properties
        Properties props = new Properties();

        // Read from the assets folder, closing the stream after. Any IOException gives null
        // rather than an empty Properties.
        try (InputStream propsInputStream = assetManager.open("config/config.properties")) {
             props.load(propsInputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return props;
    }

    @Override
    public void remove(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        // Removing a seeded key means the next initialize writes its asset value again.
        editor.remove(key);
        editor.commit();
    }
}
