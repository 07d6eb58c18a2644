/*
 * The worker thread in PendingTaskRunner waits on this one-count latch until something calls
 * countDown on it once.
 */
package com.telsarix.enginesdk;

import java.util.concurrent.CountDownLatch;

class LatchPendingTask implements PrePendingTask {
    CountDownLatch lock = null;

    LatchPendingTask() {
        lock = new CountDownLatch(1);
    }

    @Override
    public CountDownLatch getLock() {
        return lock;
    }
}
