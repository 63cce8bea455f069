/*
 * Runs a runnable once after a delay on its own Timer thread. Each tryIn cancels any pending run
 * and schedules a fresh task, so repeated calls keep pushing the run later.
 */
package com.tapfortap.sdk;

import java.util.Timer;
import java.util.TimerTask;

class RolloverTimerTask {

    private final Runnable runnable;
    private final Timer timer;
    private TimerTask timerTask;

    RolloverTimerTask(Runnable runnable) {
        this.runnable = runnable;
        this.timer = new Timer();
    }

    void stopTimerTask() {
        if (this.timerTask != null) {
            // Cancelling stops a pending run but not one already executing.
            this.timerTask.cancel();
        }
    }

    void tryIn(long milliseconds) {
        stopTimerTask();
        timerTask = getTimerTask(); // a TimerTask can't be rescheduled once cancelled
        timer.schedule(timerTask, milliseconds);
    }

    private TimerTask getTimerTask() {
        return new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's background thread, not the UI thread.
                runnable.run();
            }

        };
    }
}
