// Stand-in for the bridge to the native root-check engine (librcengine.so), which cannot be had: no engine runs, no check is made.
package com.telsarix.enginesdk.rootcheck;

import android.os.Build;

import java.util.TreeMap;

public class EngineManagerWrapper {
    /** The engine library is not there. */
    private static final int NOT_AVAILABLE = -1;

    public EngineManagerWrapper(Object owner) {
    }

    /** The ABI directory of the engine library in the assets. */
    public static String getArch() {
        return Build.SUPPORTED_ABIS[0];
    }

    public int load(String enginePath, String packageCodePath) {
        return NOT_AVAILABLE;
    }

    public int unload() {
        return NOT_AVAILABLE;
    }

    public int startCheck(RootCheckElement element, RootCheckInfo info) {
        return NOT_AVAILABLE;
    }

    public int cancelTDS() {
        return NOT_AVAILABLE;
    }

    public int getClientInitData(TamperDetectionElement element, StringBuffer content) {
        return NOT_AVAILABLE;
    }

    public int getVerifyData(String data, StringBuffer verifyData) {
        return NOT_AVAILABLE;
    }

    public int getVerifyResult(String data, StringBuffer stampedData) {
        return NOT_AVAILABLE;
    }

    public int getAuthToken(TamperDetectionElement element, StringBuffer token) {
        return NOT_AVAILABLE;
    }

    public int verifyAuthToken(TamperDetectionElement element, String token) {
        return NOT_AVAILABLE;
    }

    public int getEngineInfo(TreeMap<String, String> versions) {
        return NOT_AVAILABLE;
    }

    public int setDebugOption() {
        return NOT_AVAILABLE;
    }
}
