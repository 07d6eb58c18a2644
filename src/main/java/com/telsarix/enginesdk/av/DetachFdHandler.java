/*
 * Batch handler that passes a batch of client file descriptors, as an int array, to
 * EngineManagerWrapper.detachFds and returns its result. setWrapper must be called first. Only the
 * state equal to StorageAccessManager.batchSize is accepted, and only on API 29 (Q) or later.
 */
package com.telsarix.enginesdk.av;

import android.os.Build;

import com.telsarix.enginesdk.b.BatchHandler;
import com.telsarix.enginesdk.b.StorageAccessManager;

/**
 * 개체 라이브러리에서 클라이언트의 fd를 회수하도록,
 * 클라이언트의 fd를 모아서 배열로 전달.
 *
 */

public class DetachFdHandler implements BatchHandler {
    private EngineManagerWrapper wrapper;

    void setWrapper(EngineManagerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public int handleBatch(int state, Object batch) {
        // Any other state throws IllegalStateException with the state value in the message.
        if (state == StorageAccessManager.batchSize) {
            if (wrapper == null) {
                throw new IllegalStateException("Set EngineManagerWrapper first.");
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw new UnsupportedOperationException("Cannot support detachFd() for native library.");
            }

            // batch must be an int[]; anything else throws ClassCastException.
            int[] fds = (int[]) batch;
            return wrapper.detachFds(fds);
        } else {
            throw new IllegalStateException("Unknown state (" + state + ").");
        }
    }
}
