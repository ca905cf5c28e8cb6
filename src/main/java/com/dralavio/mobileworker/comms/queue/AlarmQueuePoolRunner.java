/*
 * Drives periodic retries of a MessageQueuePool through AlarmManager. The constructor registers
 * this receiver for connectivity changes and for its own alarm action, so onReceive runs on either
 * event. start schedules a repeating wakeup alarm that broadcasts that action, and stop cancels
 * it. Each broadcast spawns a thread that calls processAll only when a network is connected, the
 * runner is marked running and some queue is non-empty.
 */
package com.dralavio.mobileworker.comms.queue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

/**
 * Basic timer runner implementation
 *
 */
public class AlarmQueuePoolRunner extends BroadcastReceiver implements QueuePoolRunner {

    private static final String TAG = "TimerQueuePoolRunner";
    private static final String ALARM_INTENT_ACTION_NAME = "com.dralavio.comms.queue";
	/**
	 * Fixed request code shared by start and stop, so both build a matching PendingIntent and
	 * cancel removes the alarm start set.
	 */
	private static final int ALARM_REQUEST_CODE = 49975194;
	private Intent alarmIntent;
	private long interval;
    private MessageQueuePool messageQueuePool;
    private Context context;
    private boolean running;
    private AlarmManager alarmManager;

    public AlarmQueuePoolRunner(MessageQueuePool messageQueuePool, long interval, Context context) {
        this.messageQueuePool = messageQueuePool;
        this.interval = interval;
        this.context = context;
        // Registered before start, so connectivity broadcasts arrive while no alarm is set; the
        // running check in onReceive then skips processing.
        this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context.registerReceiver(this, new IntentFilter(ALARM_INTENT_ACTION_NAME));
        alarmIntent = new Intent(ALARM_INTENT_ACTION_NAME);
    }

    public void start() {
    	Log.d(TAG, "start");
    	PendingIntent pintent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, alarmIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    	// First firing is one interval from now on the elapsed-realtime clock, which counts sleep
    	// and wakes the device; interval 60000 fires about a minute later, then about every
    	// minute.
    	alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+interval, interval, pintent);
        running = true;
    }

    public void stop() {
    	Log.d(TAG, "stop");
    	PendingIntent pintent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, alarmIntent, (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    	alarmManager.cancel(pintent);
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Read on the broadcast thread and captured as final, so the worker checks the network
		// state as it was at the broadcast.
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	   	Log.v(TAG, "queue retry attempt, intent action: "+intent.getAction());
	   	new Thread() {
	   		public void run() {
	   			if((networkInfo != null) && (networkInfo.isConnected())){
	   				if (isRunning()) {
	   					if (!messageQueuePool.areAllEmpty()) {
	   						messageQueuePool.processAll();
	   					}
	   				}
	   			}
	   		}
	   	}.start();
	}
}
