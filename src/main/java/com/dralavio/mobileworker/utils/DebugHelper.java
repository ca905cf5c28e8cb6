/*
 * Debug actions that need a logged-in user. One writes the queued items of every workflow app into
 * an alert dialog. The others force-trigger all events of the accelerometer-fall or SOS type. Each
 * action first asks the service's user manager whether someone is logged in, and shows a log-in
 * prompt instead when not.
 */
package com.dralavio.mobileworker.utils;

import android.content.Context;

import com.dralavio.mobileworker.common.model.WorkflowApp;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.comms.queue.QueueItem;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DebugHelper {

    /**
     * Day-month-two-digit-year and hours:minutes in the device locale, shared by all calls.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault());
    
    /**
     * Writes a "---id---" header for each app, one paragraph for each queue item, then a dashed
     * footer. An app with an empty queue shows only its header and footer.
     */
    public static void showContentOfQueuesInDialog(final Context context, final MobileWorkerService mwService) {
        final StringBuffer sb = new StringBuffer();
        if (mwService.getUserManager().isLoggedIn()) {
            for (WorkflowApp app : mwService.getWorkflowAppManager().listWorkflowApps()) {
                sb.append("---" + app.getId() + "---\n");
                for (QueueItem item : mwService.getCommsManager().getQueueMap(app.getId()).values()) {
                    sb.append("Queue submission Time:" + formatTime(item.getQueueSubmissionTime()) + "\n");
                    sb.append("Last retry Time:" + formatTime(item.getLastRetryTime()) + "\n");
                    sb.append("Number of retries:" + item.getNumberOfRetries() + "\n");
                    sb.append("Max number of retries:" + item.getMaxNumberOfRetries() + "\n");
                    sb.append("Max lifetime:" + item.getMaxLifetime() + "\n");
                    sb.append("Payload: " + JsonUtils.toJson(item.getPayload()) + "\n");
                    sb.append("\n");
                }
                sb.append("-------\n");
            }
            
        } else {
            sb.append("Please log in first.");
        }
        
        DialogFactory.displayAlertDialog(context, "Queue check", sb.toString());
    }
    
    private static String formatTime(long time) {
        // The long is boxed to Long, which DateFormat.format treats as epoch milliseconds.
        return TIME_FORMAT.format(time);
    }
    
    public static void simulateAccelerometerFallEvent(final Context context, final MobileWorkerService mwService) {
        if (!mwService.getUserManager().isLoggedIn()) {
            DialogFactory.displayAlertDialog(context, "Not logged in",
                    "Please log in first!");
            return;
        }
        // The trigger runs on a new thread, so this method returns at once.
        new Thread() {
            public void run() {
                super.run();
                mwService.getEventManager().forceTriggeringAllEventsOfType("ACCELEROMETER_FALL");
            };
        }.start();
    }
    
    /**
     * Same flow as the fall simulation, but for events of type KEY_SOS.
     */
    public static void simulateSosEvent(final Context context, final MobileWorkerService mwService) {
        if (!mwService.getUserManager().isLoggedIn()) {
            DialogFactory.displayAlertDialog(context, "Not logged in",
                    "Please log in first!");
            return;
        }
        new Thread() {
            public void run() {
                super.run();
                mwService.getEventManager().forceTriggeringAllEventsOfType("KEY_SOS");
            };
        }.start();
    }
    
}
