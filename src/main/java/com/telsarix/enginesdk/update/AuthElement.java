package com.telsarix.enginesdk.update;

/**
 * Licence authentication request. The native side reads the fields by the names in ST.n (slots
 * 107 to 111): key is the licence number, secret the profile directory path, token the ABI, code
 * the country code and timestamp the time-out value.
 */
public class AuthElement {
    String key;
    String secret;
    String token;
    int code;
    long timestamp;

    AuthElement() {
    }

    public long getRequestId() {
        return timestamp;
    }

    public String getLicense() {
        return key;
    }

    public String getSerial() {
        return secret;
    }
}
