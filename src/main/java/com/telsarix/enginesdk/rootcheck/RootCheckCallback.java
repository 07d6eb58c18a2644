package com.telsarix.enginesdk.rootcheck;

/**
 * Receives the results of root check requests.
 */
public interface RootCheckCallback {
    /**
     * Called when a request is complete.
     */
    void onComplete();

    /**
     * Called to notify a result when processing a request.
     *
     * @param resultCode  Process result
     * @param element     Delegated element object
     * @param resultCheck Result object
     */
    void onResult(int resultCode, RootCheckElement element, RootCheckInfo resultCheck);
}
