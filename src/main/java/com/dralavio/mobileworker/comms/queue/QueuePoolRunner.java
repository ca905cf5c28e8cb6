/*
 * Start, stop and running-state contract for whatever schedules pool retries.
 */
package com.dralavio.mobileworker.comms.queue;

/**
 * Queue runner interface
 *
 */
public interface QueuePoolRunner {

    void start();

    void stop();

    boolean isRunning();
}
