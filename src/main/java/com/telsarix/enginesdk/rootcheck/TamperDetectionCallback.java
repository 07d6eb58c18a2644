package com.telsarix.enginesdk.rootcheck;

/**
 * Receives the result of a tamper-detection token request.
 */
public interface TamperDetectionCallback {
    /**
     * @param resultCode Process result
     * @param token      Token or verification data from the engine
     */
    void onResult(int resultCode, String token);
}
