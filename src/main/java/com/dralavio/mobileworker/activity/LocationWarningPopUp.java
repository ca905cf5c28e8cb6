/*
 * Shows a location warning popup at most once per install, unless it is closed without pressing
 * its button. A single static PopupWindow is shared by every caller: while it is non-null,
 * showIfNeeded does nothing. The "shown" flag in default SharedPreferences is written only by the
 * popup's button. The size is computed from the display when the popup is created, so an
 * orientation change dismisses it and builds it again.
 */
package com.dralavio.mobileworker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dralavio.mobileworker.R;

public class LocationWarningPopUp {

    /**
     * Set true only by the popup's button; closing the popup any other way leaves it false, so the
     * warning can appear again.
     */
    private static final String WARNING_SHOWN_PREF_NAME = "location_warning_shown";
    private static final String TAG = "LocationWarningPopUp";
    /**
     * Shared across activities; non-null means a popup has been created and not cleared by
     * forceDismissIfShowing.
     */
    private static PopupWindow popUp;

    public static void showIfNeeded(final Activity activity) {
        if (popUp != null) {
            Log.v(TAG, "Location warning popup already showing");
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // -- Check if warning already shown. If so don't show the warning again.

        boolean warningShown = preferences.getBoolean(WARNING_SHOWN_PREF_NAME, false);

        if (warningShown) {
            Log.v(TAG, "Location warning popup already shown");
            return;
        }

        popUp = new PopupWindow(activity);
        LinearLayout layout = new LinearLayout(activity); // TODO check if this is needed?!
        LayoutInflater layoutInflaterObj = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflaterObj.inflate(R.layout.popup_location_warning, null);
        popUp.setContentView(customView);

        Button closeButton = customView.findViewById(R.id.locationWarningPopupButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "location warning popup - ok clicked");
                // commit writes synchronously, so the flag is stored before the popup goes away.
                preferences.edit().putBoolean(WARNING_SHOWN_PREF_NAME, true).commit();
                popUp.dismiss();
            }
        });

        // Whole-display pixel sizes; for example, 1080x1920 gives a popup of 864x1152 (80% by
        // 60%).
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        popUp.setWidth((int)Math.round(width*0.8));
        popUp.setHeight((int)Math.round(height*0.6));

        // Shown through runOnUiThread, so showIfNeeded can be called from a non-UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popUp.showAtLocation(layout, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Clearing popUp lets a later showIfNeeded build a new window.
     */
    public static void forceDismissIfShowing() {
        if (popUp != null && popUp.isShowing()) {
            popUp.dismiss();
            popUp = null;
        }
    }

    /**
     * Rebuilds the popup so its size matches the new orientation; for example, 1920x1080 gives
     * 1536x648. Nothing is reshown if the button was already pressed.
     */
    public static void onScreenOrientationChanges(final Activity activity) {
        forceDismissIfShowing();
        showIfNeeded(activity);
    }
}
