package com.telsarix.enginesdk;

import java.util.concurrent.CountDownLatch;

/**
 * A task that others wait for before they run. The latch is null or at zero when it has finished.
 */
public interface PrePendingTask {
    CountDownLatch getLock();
}
