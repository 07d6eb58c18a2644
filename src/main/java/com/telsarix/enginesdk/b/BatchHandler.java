package com.telsarix.enginesdk.b;

/**
 * Receives the file descriptors StorageAccessManager collects while it walks a document tree.
 */
public interface BatchHandler {
    /**
     * @param state    StorageAccessManager.batchSize for a batch of descriptors
     * @param batch    the batch, an int[] of detached file descriptors
     */
    int handleBatch(int state, Object batch);
}
