/*
 * Builds an alarm action from a property map and plays it when executed. The constructor requires
 * "type"; for "sound" it also requires a raw resource name and a duration, and prepares a media
 * player from the main activity, failing with ActionParameterException whenever any of this cannot
 * be done. execute plays the default notification ringtone for "notification", or starts the
 * prepared player on a new thread for "sound", which stops and re-prepares the player after the
 * duration; any other type is accepted but execute does nothing for it.
 */
package com.dralavio.mobileworker.manager.event.action;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.manager.event.Action;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.io.IOException;
import java.util.Map;

public class AlarmAction extends Action{
	
	private static final String TAG = "AlarmAction";
	
    private static final String TYPE = "type";
    private static final String RESOURCE = "resource";
    private static final String DURATION = "duration";
    
	private static final String TYPE_NOTIFICATION = "notification";
	
    private static final String TYPE_SOUND = "sound";


	/**
	 * Created only for type "sound" and null otherwise, which execute checks before starting
	 * playback.
	 */
	private MediaPlayer mp;
	private String type;
	private String resource;
	/**
	 * Play time in milliseconds, passed to Thread.sleep; a negative value lets the sound play to
	 * its end without this action stopping it.
	 */
	private long duration;

	public AlarmAction(Map<String, Object> properties, String appId) throws ActionParameterException {
		super(properties, appId);
		
		if (properties.containsKey(TYPE)) {
			type = String.valueOf((String) properties.get(TYPE));
			if (type.equals(TYPE_SOUND)) {
				// get resource only needed when it is a sound
				if (properties.containsKey(RESOURCE)) {
	                resource = String.valueOf((String) properties.get(RESOURCE));
	                
	            } else {
	                throw new ActionParameterException(RESOURCE);
	            }
				
				if (properties.containsKey(DURATION)) {
	                // A value that is not a decimal integer string throws NumberFormatException,
	                // which is not caught here.
	                duration = Long.valueOf((String) properties.get(DURATION));
	                
	            } else {
	                throw new ActionParameterException(DURATION);
	            }
				// initialize media player
				MainActivity mainActivity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
				// The player and resources come from the registered main activity, so a sound
				// action can only be built while that activity is registered; otherwise the
				// exception carries no message.
				if(mainActivity == null) {
					Log.e(TAG, "Could not create media player - cannot get mainActivity");
					throw new ActionParameterException();
				}
				String packageName = mainActivity.getApplicationContext().getPackageName();
				Resources res = mainActivity.getResources();
				int id = res.getIdentifier(resource, "raw", packageName);
				// A name that matches no raw resource (id 0), or one no player can be made of, is a
				// parameter error.
				if (id == 0) {
					throw new ActionParameterException(RESOURCE);
				}
				mp = MediaPlayer.create(mainActivity , id);
				if (mp == null) {
					throw new ActionParameterException(RESOURCE);
				}
				mp.setVolume(1.0f, 1.0f);			// this sets the volume of the resource in the player
				AudioManager audioManager = (AudioManager)mainActivity.getSystemService(Context.AUDIO_SERVICE);
				// Sets the music stream to a fixed index when the action is built, not each time
				// it is executed.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,10,0);			// this sets the audio mixer volume

			}
		} else {
			throw new ActionParameterException(TYPE);
		}
	}

	@Override
	public void execute(MobileWorkerService mobileWorkerService) {
		
		Log.i(TAG, "execute !");
		
		if (this.type.equals(TYPE_NOTIFICATION)) {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(mobileWorkerService.getApplicationContext(), notification);
			r.play();
		} else if (this.type.equals(TYPE_SOUND)) {
			if  (mp != null) {
				// Playback and the wait for the duration run on their own thread so execute
				// returns at once.
				Thread thread = new Thread() {
					@Override
					public void run() {
						super.run();
						playAlarm();
						if (duration >= 0) {
							try {
								sleep(duration);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							stopAlarm();
						}
					}
				};
				thread.start();
				
			}
		}
	}
	
    public void playAlarm() {
        mp.start();
    }
    
    public void stopAlarm() {
		// After stop the player must be prepared again before start can work, so preparing here
		// lets the next execute replay the sound from the beginning; if playback has already
		// finished, nothing is done, since a completed player can be started again as is.
		if (mp.isPlaying()) {
			mp.pause();
			mp.seekTo(0);
			mp.stop();
			try {
				mp.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
