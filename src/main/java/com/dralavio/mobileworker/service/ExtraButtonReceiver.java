/*
 * Forwards hardware button broadcasts to the key manager singleton as their raw action strings.
 * Broadcasts are ignored while no main activity is registered in the activity register, and when
 * the key manager has no instance only an error is logged.
 */
package com.dralavio.mobileworker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.manager.event.Event;
import com.dralavio.mobileworker.manager.event.EventListener;
import com.dralavio.mobileworker.manager.key.KeyManager;

public class ExtraButtonReceiver extends BroadcastReceiver implements EventListener {
    /**
     * Action strings for push-to-talk and SOS key broadcasts; this receiver does not compare
     * incoming actions against them and passes any non-null action on.
     */
    public static final String ACTION_PTT_DOWN = "android.intent.action.PTT.down";
    public static final String ACTION_PTT_UP = "android.intent.action.PTT.up";
    public static final String ACTION_SONIM_SOS_DOWN = "com.sonim.intent.action.SOS_KEY_DOWN";
    public static final String ACTION_SOS_DOWN_BUTTON = "android.intent.action.SOS_BUTTON";
    private static final String TAG = "ExtraButtonReceiver";

    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive action : " + intent.getAction());
        // Key presses are acted on only while a main activity instance is registered; otherwise
        // the broadcast is dropped without logging.
        if (ActivityRegister.getActivity(MainActivity.class) == null) {
            return;
        }
        if (!(intent == null || intent.getAction() == null)) {
            // The singleton is looked up on every broadcast rather than cached, so an instance
            // created after this receiver starts is still found.
            KeyManager km = KeyManager.getInstance();
            if (km == null) {
                Log.e(TAG, "Key Manager not initialized !");
            } else {
                // The action string is passed unchanged, so the key manager receives the same
                // constants declared above and decides what each one means.
                km.onKeyPressed(intent.getAction());
            }
        }
    }

    public void checkEvents() {
    }

    public void listenForEvent(String eventName, Event eventHandler, String moduleName) {
    }

    public void stopListeningForEvent(String eventName) {
    }

    public void stopListeningForAllEvents() {
    }
}
