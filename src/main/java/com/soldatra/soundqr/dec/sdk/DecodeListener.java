/*
 * Callback contract for the decoder: onResult receives decoded text, onError an error code.
 */
package com.soldatra.soundqr.dec.sdk;

public interface DecodeListener {

    public void onResult(String result);

    public void onError(int code, String message);

}
