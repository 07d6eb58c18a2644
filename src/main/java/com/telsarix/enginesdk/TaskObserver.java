package com.telsarix.enginesdk;

/**
 * Receives the result of an SDK task that runs in the background.
 */
public interface TaskObserver {
    /**
     * Called on the main thread when the task has finished.
     *
     * @param result Task result, 0 on success
     */
    void done(int result);
}
