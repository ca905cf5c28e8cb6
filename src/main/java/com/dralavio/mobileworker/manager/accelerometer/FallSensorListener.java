package com.dralavio.mobileworker.manager.accelerometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.Log;

import com.dralavio.mobileworker.manager.event.event.AccelerometerFallEvent;

/*
 * Listener for user/device fall
 */
public class FallSensorListener extends AccelerometerListener {

    private static final String TAG = "FallSensorListener";

    /**
     * Milliseconds; a low-acceleration phase lasting past this since its first reading is
     * discarded.
     */
    public static final long FALL_MAX_TIME = 3000;
    /**
     * Milliseconds; the impact must exceed impactThreshold within this time after the last
     * qualifying free-fall reading.
     */
    public static final long WAIT_FOR_IMPACT_MAX_TIME = 200;

    private Float fallThreshold;
    private Float impactThreshold;
    private Float verifyMovementThreshold;
    private long fallMinTime;
    private long verifyMovementTime;
    private long verifyMovementDelay;
    private long rearmDelay;
    /**
     * False while disarmed: during the re-arm sleep, and for good when rearmDelay is negative.
     */
    private boolean check;

    /**
     * Null means the stage is inactive; the stages run as free fall, impact, then stillness check.
     */
    private Long _checkFallTime;
    private Long _waitForImpactTime;
    private Long _verifyMovementCheckTime;


    protected FallSensorListener(AccelerometerFallEvent fallEvent) {
        super(fallEvent);
        this.fallMinTime = fallEvent.getFallMinTime();
        this.fallThreshold = fallEvent.getFallThreshold();
        this.impactThreshold = fallEvent.getImpactThreshold();
        this.verifyMovementTime = fallEvent.getVerifyMovementTime();
        this.verifyMovementThreshold = fallEvent.getVerifyMovementThreshold();
        this.verifyMovementDelay = fallEvent.getVerifyMovementDelay();
        this.rearmDelay = fallEvent.getRearmDelay();
        this.check = true;
    }


    // -- SensorEventListener implementation

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            checkAccelerometer(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}


    // -- Private methods

    private void checkAccelerometer(SensorEvent event) {
        if (!check) return;
        float[] values = event.values;
        // Movement
        float x = Math.abs(values[0]);
        float y = Math.abs(values[1]);
        float z = Math.abs(values[2]);
        // Time
        long now = System.currentTimeMillis();

        // 3rd check: Verify after fall
        if (_verifyMovementCheckTime != null) {
            // wait until delay after fall occurred before start checking for movement
            if (now > _verifyMovementCheckTime + verifyMovementDelay) {
                // abort because the total movement exceeds the verify movement threshold
                if (x + y + z > verifyMovementThreshold) {
                    abortFall();
                }
                // if we reached the time limit without sufficient movement, it's a true positive confirm the fall
                else if (now > _verifyMovementCheckTime + verifyMovementTime) {
                    // Only a quiet sample past verifyMovementTime confirms; with
                    // verifyMovementTime at or below verifyMovementDelay, the first quiet sample
                    // after the delay confirms.
                    confirmFall();
                }
            }
            // While verifying, the free-fall and impact checks are skipped entirely.
            return;
        }

        // 2nd check: Check for impact
        if (_waitForImpactTime != null) {
            // The first over-threshold sample ends the wait; if it comes later than 200 ms the
            // fall is dropped, not verified.
            if (x + y + z > impactThreshold) {
                // Check whether impact occurred in time
                if (now < _waitForImpactTime + WAIT_FOR_IMPACT_MAX_TIME) {
                    Log.v(TAG,
                            "\nverifyFall x=" + x
                                    + ", y=" + y
                                    + ", z=" + z
                                    + " =>" + (x + y + z)
                    );
                    verifyFall();
                }
                // Reset the fall timer
                _waitForImpactTime = null;
            }
        }

        // 1st check: Look for fall
        if (x < fallThreshold && y < fallThreshold && z < fallThreshold) {

            Log.v(TAG, "check at " + now
                            + " with x=" + x
                            + ", y=" + y
                            + ", z=" + z
            );
            // Set the check timer if it was not set yet
            if (_checkFallTime == null) {
                // Set on the first low reading and cleared only past FALL_MAX_TIME or on re-arm;
                // higher readings in between leave it set.
                _checkFallTime = now;
            }
            // Wait until enough time has passed for fall to be registered
            else if (now > _checkFallTime + fallMinTime && now < _checkFallTime + FALL_MAX_TIME) {
                // Each further low reading in the window restarts the impact wait. Example:
                // fallMinTime 300, first low reading at 1000 ms, further ones at 1350 and 1400 ms,
                // so the impact must come before 1600 ms.
                Log.v(TAG, "fall? x=" + x
                        + ", y=" + y
                        + ", z=" + z
                );
                // Start the impact check
                _waitForImpactTime = System.currentTimeMillis();
            }
            // Reset fall check timer if the fall was too long
            else if (now > _checkFallTime + FALL_MAX_TIME) {
                _checkFallTime = null;
            }
        }
    }

    /**
     * Starts the stillness check, timed from this call.
     */
    public void verifyFall() {
        Log.v(TAG, "Verify fall");
        // 3rd check: save time to measure lower movement after the fall
        _verifyMovementCheckTime = System.currentTimeMillis();
    }

    private void abortFall() {
        Log.v(TAG, "Abort fall");
        // re-arm
        check = false;
        _verifyMovementCheckTime = null;
        // A negative rearmDelay leaves the listener disarmed; otherwise this sleeps on the thread
        // delivering sensor events, then resets the event and restarts stage 1.
        if (rearmDelay >= 0) {
            try {
                Thread.sleep(rearmDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getLinkedEvent().reset();
            _checkFallTime = null;
            check = true;
            Log.v(TAG, "Fall Sensor - rearmed after abort!");
        }
    }

    public void confirmFall() {
        Log.v(TAG, "confirmFall");
        check = false;
        // The event fires before the re-arm sleep; reset follows only if rearmDelay is not
        // negative.
        getLinkedEvent().trigger();
        // re-arm
        _verifyMovementCheckTime = null;
        if (rearmDelay >= 0) {
            try {
                Thread.sleep(rearmDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getLinkedEvent().reset();
            _checkFallTime = null;
            check = true;
            Log.v(TAG, "Fall Sensor - rearmed !");
        }
    }
}
