/*
 * Holds one process-wide flag that suppresses infrared triggering for a set time.
 * pauseInfraredTriggeringDuring sets the flag and schedules a Timer task to clear it, and
 * isInfraredTriggeringPaused reads it; all callers share one lazily created instance.
 */
package com.aldenor.orpheodroidcontroller.triggering;

import java.util.Timer;
import java.util.TimerTask;

public class TriggerManager {

    Timer timerInfraredTriggeringPause = new Timer();

    private boolean infraredTriggeringPaused = false;

    private static TriggerManager instance = null;

    private TriggerManager() {
    }

    public static TriggerManager getInstance() {
        if (instance == null) {
            instance = new TriggerManager();
        }
        return instance;
    }

    /**
     * To know if the infrared triggering is paused
     */
    public boolean isInfraredTriggeringPaused() {
        return infraredTriggeringPaused;
    }

    /**
     * Pause the infrared triggering during a given delay.
     *
     * @param delay delay in milliseconds
     */
    public void pauseInfraredTriggeringDuring(int delay) {
        infraredTriggeringPaused = true;
        // Cancelling the earlier timer makes the latest call decide when the pause ends. For
        // example, a 5000 ms pause followed 2000 ms later by a 1000 ms pause resumes at 3000 ms.
        if (timerInfraredTriggeringPause != null)
            timerInfraredTriggeringPause.cancel();
        timerInfraredTriggeringPause = new Timer();
        timerInfraredTriggeringPause.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not on the caller's thread.
                infraredTriggeringPaused = false;
            }
        }, delay);
    }
}
