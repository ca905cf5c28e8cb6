/*
 * Schedules two kinds of timed work through AlarmManager broadcasts. Jobs fire every interval and
 * call ScheduledJob.process until it returns false or they are cancelled; alarms fire once and are
 * handed to the UI, optionally with a notification. Each job or alarm gets an id, an intent action
 * built from that id, and a receiver registration on that action, with this same object as the
 * receiver. onReceive then looks the id up in one of two maps. Fired alarms wait in a queue until
 * popped, dropped or cancelled, and the service stays in foreground mode while any job exists.
 */
package com.dralavio.mobileworker.manager.scheduler;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.manager.comms.CommsManager;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.DataProvider;
import com.dralavio.mobileworker.service.DataProviderRegister;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class SchedulerManagerImpl extends BroadcastReceiver implements SchedulerManager
{

    private static final String TAG = "SchedulerManagerImpl";
    /**
     * Joined with a job or alarm id to give each scheduled item its own intent action, and so its
     * own PendingIntent, even though all of them share one request code.
     */
    private static final String INTENT_ACTION_PREFIX = "com.dralavio.scheduler.";
    private AlarmManager alarmManager;
    /**
     * Shared by every broadcast PendingIntent here; items differ only by action, which takes part
     * in PendingIntent matching while extras do not.
     */
    private static final int REQUEST_CODE = 963;
    /**
     * Jobs keyed by ids of the form "job_<workflowAppId>_<millis>"; emptying this map is what
     * returns the service to background mode.
     */
    private HashMap<String, ScheduledJob> mapScheduledJobIds;
    /**
     * Alarms keyed by id; an alarm stays here after it fires and leaves only through cancelAlarm.
     */
    private HashMap<String, Alarm> mapScheduledAlarms;
    /**
     * Fired alarms in firing order: popGoneOffAlarm takes from the head, removeLastGoneOffAlarm
     * from the tail.
     */
    private Queue<Alarm> queueGoneOffAlarms;
    private static final String ALARM_NOTIFICATION_CHANNEL_ID = "alarm_notification_channel";
    private static final String ALARM_NOTIFICATION_CHANNEL_NAME = "Alarm/Job Notifications";
    private static final String ALARM_NOTIFICATION_CHANNEL_DESC = "Notification channel for workflow app scheduled alarms & jobs";

    private MobileWorkerService mobileWorkerService;
    private DataProviderRegister dataProviderRegister;
    private CommsManager commsManager;

    @Override
    public void initialize(MobileWorkerService mobileWorkerService)
    {
        // Must run before any other method, since every collaborator and collection used below is
        // set only here.
        this.mobileWorkerService = mobileWorkerService;
        dataProviderRegister = mobileWorkerService.getDataProviderRegister();
        commsManager = mobileWorkerService.getCommsManager();
        alarmManager = (AlarmManager) mobileWorkerService.getSystemService(Context.ALARM_SERVICE);
        mapScheduledJobIds = new HashMap<>();
        mapScheduledAlarms = new HashMap<>();
        // Has to be a LinkedList, because removeLastGoneOffAlarm casts the queue to that type.
        queueGoneOffAlarms = new LinkedList<>();
    }

    @Override
    public void terminate()
    {
        Log.v(TAG, "Terminate - clearing jobs...");
        // Alarms are cancelled before jobs; cancelling the last job also puts the service back
        // into background mode.
        cancelAllAlarms();
        cancelAllScheduledJobs();
    }

    @Override
    public String schedule(final int interval,
                           final long endTimestamp,
                           final Map<String, Map<String, Object>> scheduledMessageDataConfig,
                           final String extraPayloadString,
                           final String workflowAppId,
                           final int maxNbOfRetries,
                           final int maxLifetime,
                           final boolean persistent,
                           final boolean exact)
    {

        // For workflow app "wa1" at 1234567890123 ms, the id is "job_wa1_1234567890123".
        final String scheduledJobId = "job_" + workflowAppId + "_" + System.currentTimeMillis();

        Log.v(TAG, "schedule job: " + scheduledJobId + ", interval: " + interval + ", endTimestamp: "
                + endTimestamp + ", maxNbOfRetries: " + maxNbOfRetries
                + ", maxLifetime: " + maxLifetime + ", persistent: " + persistent
                + ", exact: " + exact);

        // Data providers are prepared synchronously on the calling thread, before the job exists.
        // A name with no registered provider is only logged, and the job is still scheduled. The
        // config map must be non-null, since its entries are iterated directly.
        for (Map.Entry<String, Map<String, Object>> entry :
                scheduledMessageDataConfig.entrySet())
        {
            String dataName = entry.getKey();
            Map<String, Object> dataConfig = entry.getValue();

            DataProvider dataProvider = dataProviderRegister.getDataProvider(dataName);

            if (dataProvider != null)
            {
                dataProvider.prepare(workflowAppId, dataConfig);
            } else
            {
                Log.w(TAG, "schedule - cannot find dataprovider for data name : " + dataName);
            }
        }

        // Registration, alarm setup and map insertion run on a new thread, so the id is returned
        // before the job is in mapScheduledJobIds and before its receiver is registered.
        new Thread()
        {
            @Override
            public void run()
            {
                final ScheduledJob job = new ScheduledJob(SchedulerManagerImpl.this);
                job.setEndTimestamp(endTimestamp);
                job.setScheduledMessageDataConfig(scheduledMessageDataConfig);
                job.setExtraPayloadString(extraPayloadString);
                job.setWorkflowAppId(workflowAppId);
                job.setMaxNumberOfRetries(maxNbOfRetries);
                job.setMaxLifetime(maxLifetime);
                job.setPersistent(persistent);

                // Registered for this one action and not exported, so only broadcasts from this
                // app, such as the PendingIntent below, reach onReceive for this job.
                final String ACTION = INTENT_ACTION_PREFIX + scheduledJobId;
                ContextCompat.registerReceiver(mobileWorkerService, SchedulerManagerImpl.this,
                        new IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

                // Each scheduled job asks for foreground mode; onAllScheduledJobsTerminated
                // releases it once the job map is empty.
                mobileWorkerService.putServiceInForegroundMode(SchedulerManagerImpl.this.getClass());

                final Intent intent = new Intent(ACTION);

                intent.putExtra("job_id", scheduledJobId);

                // An exact job is a one-shot alarm that onReceive re-arms after each successful
                // run, so the interval travels in the intent. Below KITKAT, exact jobs fall back
                // to the repeating branch with type "job".
                if (exact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    Log.v(TAG, "job will be exact");

                    intent.putExtra("type", "exact_job");
                    intent.putExtra("interval", interval);

                    PendingIntent pi = PendingIntent.getBroadcast(mobileWorkerService,
                            REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // interval is added to elapsedRealtime, so it is in milliseconds: 60000 fires
                    // about one minute from now, counting time the device spends asleep.
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + interval, pi);

                }
                else
                {
                    intent.putExtra("type", "job");

                    PendingIntent pi = PendingIntent.getBroadcast(mobileWorkerService,
                            REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // First fires after one interval, then every interval; from KITKAT on,
                    // setRepeating delivery is inexact and the system may batch it.
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + interval, interval, pi);

                }

                // Stored only after the alarm is armed; an intent that arrives before this line
                // finds no job, and onReceive ignores it.
                mapScheduledJobIds.put(scheduledJobId, job);
                persist();
            }
        }.start();

        return scheduledJobId;
    }

    @Override
    public String setAlarm(long time, String waId, String jsCallbackName, String notificationTitle, String notificationMessage, boolean exact)
    {
        Log.v(TAG, "set alarm, time: " + time + ", workflow app: " + waId + ", jsCallbackName: " + jsCallbackName);

        // Built like job ids, for example "alarm_wa1_1234567890123"; extractInt later turns its
        // last nine characters into the notification id.
        final String alarmId = "alarm_" + waId + "_" + System.currentTimeMillis();

        Log.v(TAG, "alarm ID: " + alarmId);

        new Thread()
        {
            @Override
            public void run()
            {
                Alarm alarm = new Alarm();
                alarm.setId(alarmId);
                alarm.setJsCallbackName(jsCallbackName);
                alarm.setNotificationTitle(notificationTitle);
                alarm.setNotificationMessage(notificationMessage);
                alarm.setWorkflowAppId(waId);

                // Mirrors schedule: its own action, a non-exported registration, then a one-shot
                // alarm. Alarms do not change foreground mode.
                final String ACTION = INTENT_ACTION_PREFIX + alarmId;
                final Intent intent = new Intent(ACTION);
                intent.putExtra("alarm_id", alarmId);
                intent.putExtra("type", "alarm");

                ContextCompat.registerReceiver(mobileWorkerService, SchedulerManagerImpl.this,
                        new IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

                // time is a delay in milliseconds from now, not a wall-clock time, because it is
                // added to elapsedRealtime; from KITKAT on, set may deliver late.
                PendingIntent pi = PendingIntent.getBroadcast(mobileWorkerService,
                            REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (exact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    Log.v(TAG, "alarm will be exact");
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + time, pi);
                } else
                {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + time, pi);
                }

                mapScheduledAlarms.put(alarmId, alarm);
                persist();
            }
        }.start();

        return alarmId;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Dispatches on the "type" extra set at scheduling: "job", then "exact_job", and any other
        // non-null value is handled as an alarm.
        final String type = intent.getStringExtra("type");

        Log.v(TAG, "onReceive - type: " + type);

        if (type == null)
        {
            Log.w(TAG, "Received intent without type");
            return;
        }

        if (type.equals("job"))
        {
            String jobId = intent.getStringExtra("job_id");

            Log.v(TAG, "received job with ID: " + jobId);

            ScheduledJob job = mapScheduledJobIds.get(jobId);

            if (job != null)
            {
                job.setSchedulerManager(this);

                // When process returns false the job ends: its pending broadcast is cancelled and
                // it leaves the map, which may return the service to background mode.
                if (job.process())
                {
                    Log.v(TAG, "job processed");
                } else
                {
                    Log.v(TAG, "cancelling job");
                    cancelScheduledJob(jobId, job.getWorkflowAppId());
                }
            }
        }
        else if(type.equals("exact_job"))
        {
            String jobId = intent.getStringExtra("job_id");

            Log.v(TAG, "received exact job with ID: " + jobId);

            ScheduledJob job = mapScheduledJobIds.get(jobId);
            if (job != null)
            {
                job.setSchedulerManager(this);

                if (job.process())
                {
                    Log.v(TAG, "job processed - re-schedule");
                    int interval = intent.getIntExtra("interval", 0);
                    if (interval == 0)
                    {
                        Log.w(TAG, "exact job intent received with no interval!");
                    } else
                    {
                        // Re-arms with the received intent itself, which still carries job_id,
                        // type and interval, so the next firing takes this same branch. A missing
                        // interval reads as 0, which stops rescheduling while the job stays in the
                        // map.
                        PendingIntent pi = PendingIntent.getBroadcast(mobileWorkerService,
                                REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + interval, pi);
                    }
                } else
                {
                    Log.v(TAG, "cancel job");
                    cancelScheduledJob(jobId, job.getWorkflowAppId());
                }
            }
        }
        else //ALARM
        {
            String alarmId = intent.getStringExtra("alarm_id");

            Log.v(TAG, "received alarm with ID: " + alarmId);

            Alarm alarm = mapScheduledAlarms.get(alarmId);

            if (alarm == null)
            {
                Log.w(TAG, "no scheduled alarm with ID: " + alarmId);
                return;
            }

            Log.i(TAG, "an alarm has gone off: " + alarm.getId());

            // Queued even when notifyUi delivers it, so the queue keeps every fired alarm until it
            // is popped, removed or cancelled; a notification is pushed only when a title was
            // given.
            queueGoneOffAlarms.add(alarm);
            notifyUi(alarm);
            if (alarm.getNotificationTitle() != null)
            {
                pushNotification(alarm);
            }
        }
    }

    @Override
    public void cancelAlarm(String alarmId)
    {
        Log.v(TAG, "cancelAlarm alarmId: " + alarmId);

        // Stops the pending broadcast first, then forgets the alarm, drops it from the gone-off
        // queue and clears any notification shown for it.
        cancelScheduledIntentById(alarmId);

        mapScheduledAlarms.remove(alarmId);

        removeAlarmFromGoneOffQueue(alarmId);

        removeNotificationForAlarm(alarmId);

        persist();
    }

    @Override
    public void cancelAllAlarms()
    {
        Log.v(TAG, "cancel all alarms");

        // Ids are copied first because cancelAlarm removes from mapScheduledAlarms, and removing
        // while iterating its keySet would throw ConcurrentModificationException.
        List<String> listAlarmIds = new ArrayList<>();
        for (String id : mapScheduledAlarms.keySet())
        {
            listAlarmIds.add(id);
        }

        for (String id : listAlarmIds)
        {
            cancelAlarm(id);
        }
    }

    @Override
    public void cancelScheduledJob(String jobId, String workflowAppId)
    {
        Log.v(TAG, "cancelScheduledJob : " + jobId);
        cancelScheduledIntentById(jobId);

        mapScheduledJobIds.remove(jobId);

        // Only the call that empties the map leaves foreground mode, and it closes data providers
        // only for the workflow app passed in; a null app id closes none.
        if (mapScheduledJobIds.isEmpty())
        {
            Log.v(TAG, "job list is empty");
            onAllScheduledJobsTerminated();
            //close all data providers
            if(workflowAppId != null)
            {
                dataProviderRegister.closeAllDataProviders(workflowAppId);
            }
        } else
        {
            Log.v(TAG, "job list is not empty");
        }

        persist();
    }

    @Override
    public void cancelAllScheduledJobs()
    {
        Log.v(TAG, "cancel all scheduled jobs");

        // Copied for the same reason as in cancelAllAlarms; each get below is non-null, because
        // cancelScheduledJob removes only its own id.
        List<String> listJobIds = new ArrayList<>();
        for (String id : mapScheduledJobIds.keySet())
        {
            listJobIds.add(id);
        }

        for (String id : listJobIds)
        {
            cancelScheduledJob(id, mapScheduledJobIds.get(id).getWorkflowAppId());
        }
    }


    @Override
    public void removeLastGoneOffAlarm()
    {
        // The cast relies on initialize creating a LinkedList. The int argument selects remove(int
        // index), so the newest entry at the tail goes, unlike popGoneOffAlarm, which takes the
        // oldest.
        if (!queueGoneOffAlarms.isEmpty())
        {
            ((LinkedList<Alarm>) queueGoneOffAlarms).remove(queueGoneOffAlarms.size() - 1);
        }
    }

    private void cancelScheduledIntentById(String alarmOrJobId)
    {
        // Rebuilds the action used when the item was scheduled; extras are left out because they
        // play no part in PendingIntent matching.
        final String ACTION = INTENT_ACTION_PREFIX + alarmOrJobId;
        final Intent intent = new Intent(ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(mobileWorkerService,
                REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pi);
    }

    @Override
    public Alarm popGoneOffAlarm()
    {
        // Removes and returns the oldest fired alarm, or returns null when none is waiting.
        return queueGoneOffAlarms.poll();
    }

    @Override
    public boolean load()
    {
        return false;
    }

    @Override
    public void persist()
    {
    }

    /**
     * Releases the foreground mode requested by each schedule call; cancelScheduledJob calls it
     * when the last job is gone.
     */
    public void onAllScheduledJobsTerminated()
    {
        Log.v(TAG, "all scheduled jobs terminated");
        mobileWorkerService.putServiceInBackgroundMode(this.getClass());
    }

    public DataProviderRegister getDataProviderRegister()
    {
        return dataProviderRegister;
    }

    public CommsManager getCommsManager()
    {
        return commsManager;
    }

    private void notifyUi(Alarm alarm)
    {
        // The alarm is sent to the app only if MainActivity is registered and in front; otherwise
        // nothing is sent and the alarm waits in the gone-off queue for popGoneOffAlarm.
        MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);

        if (mainActivity != null)
        {
            // notify UI
            if (mainActivity.isOnFront())
            {
                boolean success = mainActivity.sendAlarmToApp(alarm);
                if (!success)
                {
                    Log.e(TAG, "Could not send alarm to app. Alarm will be ignored.");
                }
            } else
            {
                Log.i(TAG, "Alarm has gone off when UI wasn't in foreground. Pop gone off alarm to get it.");
            }
        } else
        {
            Log.wtf(TAG, "main activity is null !!!");
        }
    }

    private void pushNotification(Alarm alarm)
    {
        Log.v(TAG, "push notification for alarm: " + alarm.getId());

        String id = alarm.getId();

        NotificationManager mNotificationManager = (NotificationManager) mobileWorkerService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from O on. Recreating an existing channel keeps the
        // sound it was first made with, so the sound preference here counts only at first
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Log.v(TAG, "building notification channel");
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(ALARM_NOTIFICATION_CHANNEL_ID,
                    ALARM_NOTIFICATION_CHANNEL_NAME, importance);
            mChannel.setDescription(ALARM_NOTIFICATION_CHANNEL_DESC);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            if (isSoundEnabled())
            {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mChannel.setSound(uri, audioAttributes);
            }

            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setVibrationPattern(new long[]{0, 500});
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mobileWorkerService, ALARM_NOTIFICATION_CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        mBuilder.setContentTitle(alarm.getNotificationTitle());
        String notificationText = alarm.getNotificationMessage();
        if (notificationText != null)
        {
            mBuilder.setContentText(notificationText);
        }

        // The builder's sound is used where no channel governs sound, that is, below O.
        if (isSoundEnabled())
        {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(uri);
        }

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(mobileWorkerService, MainActivity.class);
        // Reuses an existing MainActivity, clearing activities above it, and passes the workflow
        // app and alarm id so the activity can show that alarm.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("showWorflowApp", alarm.getWorkflowAppId());
        resultIntent.putExtra("alarmId", alarm.getId());

        // One number serves as both the notify id and the PendingIntent request code. A distinct
        // request code per alarm keeps their PendingIntents apart, so FLAG_UPDATE_CURRENT cannot
        // overwrite another alarm's extras.
        int mNotificationId = extractInt(id);

        Log.d(TAG, "push notification, id: " + mNotificationId);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        mobileWorkerService,
                        mNotificationId,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.addAction(R.mipmap.launcher_icon, "Check Alarm", resultPendingIntent);
        mBuilder.setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.build();
        if (notification == null)
        {
            Log.e(TAG, "failed to build notification!");
        } else
        {
            Log.i(TAG, "send notification");
            mNotificationManager.notify(mNotificationId, notification);
        }
    }


    private void removeNotificationForAlarm(String alarmId)
    {
        Log.v(TAG, "removeNotificationForAlarm alarm:" + alarmId);

        NotificationManager mNotificationManager = (NotificationManager) mobileWorkerService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Derived with extractInt as in pushNotification, so it matches the id the notification
        // was posted under.
        int mNotificationId = extractInt(alarmId);

        Log.d(TAG, "cancel notification, id: " + mNotificationId);
        mNotificationManager.cancel(mNotificationId);
    }

    private boolean isSoundEnabled()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mobileWorkerService.getApplicationContext());
        // Sound defaults to on when the preference was never set.
        return prefs.getBoolean("sound_enabled", true);
    }

    private void removeAlarmFromGoneOffQueue(String alarmId)
    {
        // Returning right after the removal avoids the ConcurrentModificationException that
        // continuing the iteration would throw; only the first alarm with the id is removed.
        for (Alarm alarm : queueGoneOffAlarms)
        {
            if (alarm.getId().equals(alarmId))
            {
                queueGoneOffAlarms.remove(alarm);
                return;
            }
        }
    }

    private static int extractInt(String str)
    {
        // Takes the last nine characters, keeps their digits and parses them:
        // "alarm_wa1_1234567890123" gives "567890123", which is 567890123. Nine digits always fit
        // in an int. A string shorter than nine characters makes substring throw, and one with no
        // digits left makes parseInt throw.
        str = str.substring(str.length() - 9);
        str = str.replaceAll("[^0-9]", "");
        return Integer.parseInt(str);
    }

}
