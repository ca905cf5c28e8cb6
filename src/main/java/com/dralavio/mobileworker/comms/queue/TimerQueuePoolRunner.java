/*
 * Drains a MessageQueuePool on a java.util.Timer, and also drains it on demand when a broadcast
 * arrives while the network is connected. start creates the timer, whose task calls processAll
 * once after delay ms and then every interval ms. stop cancels the timer and nulls the reference.
 * isRunning and onReceive both treat a non-null _timer as the started flag, so a broadcast
 * received after stop does nothing.
 */
package com.dralavio.mobileworker.comms.queue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class TimerQueuePoolRunner extends BroadcastReceiver implements QueuePoolRunner {

	private static final String TAG = "TimerQueuePoolRunner";

	private Timer _timer;
	private long delay;
	private long interval;

	private MessageQueuePool messageQueuePool;

	public TimerQueuePoolRunner(MessageQueuePool messageQueuePool, long delay, long interval) {
		this.messageQueuePool = messageQueuePool;
		this.delay = delay;
		this.interval = interval;
	}

	@Override
	public void start() {
		_timer = new Timer();
		// The three-argument schedule repeats with fixed delay, so each run is timed from when the
		// previous run actually started.
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				boolean processedAll = messageQueuePool.processAll();
				Log.d(TAG, "TimerTask run() : all processed ? = " + processedAll);
			}
		}, delay, interval);
	}

	@Override
	public void stop() {
		if (_timer != null) {
			// cancel stops any further runs and purge drops the cancelled task. Nulling the field
			// makes isRunning return false and lets a later start build a fresh Timer, since a
			// cancelled Timer cannot be scheduled again.
			_timer.cancel();
			_timer.purge();
			_timer = null;
		}
	}

	@Override
	public boolean isRunning() {
		return _timer != null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so the null check below is
		// required.
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
		// Broadcast receivers run on the main thread, so the drain is moved to a new thread.
		new Thread() {
			@Override
			public void run() {
				// Drains only when connected, started and at least one queue is non-empty. This
				// run is separate from the timer task.
				if (networkInfo != null && networkInfo.isConnected() && _timer != null
						&& !messageQueuePool.areAllEmpty()) {
					messageQueuePool.processAll();
				}
			};
		}.start();
		
	}
}
