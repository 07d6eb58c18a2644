/*
 * Result data for a root check (version, token, flags and mask), writable only by code in this
 * package.
 */
package com.telsarix.enginesdk.rootcheck;

public class RootCheckInfo {

    int version;
    String token;
    int flags;
    int mask;

    public int getVersion() {
        return version;
    }

    public String getToken() {
        return token;
    }

    public int getMask() {
        return mask;
    }
}
