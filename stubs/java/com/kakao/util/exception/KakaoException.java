// Stand-in for the Kakao SDK's error type (isCancledOperation is the SDK's own spelling).
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {

    public KakaoException(String message) {
        super(message);
    }

    /** Only a user who closes the login screen cancels; no login screen opens here. */
    public boolean isCancledOperation() {
        return false;
    }
}
