/*
 * Keeps at most one live activity per concrete activity class in a static map, so receivers and
 * the service can reach the current instance of a screen. Registering a second instance of the
 * same class replaces the first.
 */
package com.dralavio.mobileworker.service;

import com.dralavio.mobileworker.activity.MobileWorkerActivity;

import java.util.Hashtable;
import java.util.Map;

public class ActivityRegister {
    public static final String TAG = ActivityRegister.class.getSimpleName();
    private static Map<Class<? extends MobileWorkerActivity>, MobileWorkerActivity> activities = new Hashtable();

    public static void register(MobileWorkerActivity activity) {
        activities.put(activity.getClass(), activity);
    }

    public static void unregister(MobileWorkerActivity activity) {
        // Removes the entry only if it is this exact instance, so an older activity unregistering
        // cannot evict a newer one registered under the same class.
        if (activities.get(activity.getClass()) == activity) {
            activities.remove(activity.getClass());
        }
    }

    public static MobileWorkerActivity getActivity(Class<? extends MobileWorkerActivity> clazz) {
        return activities.get(clazz);
    }
}
