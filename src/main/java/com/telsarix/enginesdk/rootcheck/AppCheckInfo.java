/*
 * Holds a result code and a token; only the code has a public getter.
 */
package com.telsarix.enginesdk.rootcheck;

public class AppCheckInfo {
    int code;
    String token;

    AppCheckInfo() {
    }

    public int getCode() {
        return code;
    }
}
