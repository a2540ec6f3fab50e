package com.aldenor.orpheodroidcontroller.download.tourml;

/**
 * Pause, resume and cancel signals shared between a download thread and the threads that
 * control it. The download thread calls waitIfPaused and isCancelled between two steps.
 */
public class ThreadControl {

    private boolean paused = false;
    private boolean cancelled = false;

    /**
     * The next call to waitIfPaused blocks until resume or cancel is called.
     */
    public synchronized void pause() {
        paused = true;
    }

    /**
     * Wakes the threads blocked in waitIfPaused.
     */
    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    /**
     * Cancellation is final. It also wakes the threads blocked in waitIfPaused, which then see
     * isCancelled return true.
     */
    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Blocks the calling thread while paused and not cancelled. Returns at once otherwise.
     *
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    public synchronized void waitIfPaused() throws InterruptedException {
        while (paused && !cancelled) {
            wait();
        }
    }
}
