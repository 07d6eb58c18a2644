// Stand-in for the bridge to the native scan engine (libavengine.so), which cannot be had: no engine runs, nothing is scanned.
package com.telsarix.enginesdk.av;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.TreeMap;

public class EngineManagerWrapper {
    /** The engine library is not there. */
    private static final int NOT_AVAILABLE = -1;

    public EngineManagerWrapper(Object owner) {
    }

    /** The ABI directory of the engine library in the assets. */
    public static String getPlatformName() {
        return Build.SUPPORTED_ABIS[0];
    }

    public int loadEngine(String enginePath) {
        return NOT_AVAILABLE;
    }

    public int unloadEngine() {
        return NOT_AVAILABLE;
    }

    public int readEngineInfo(TreeMap<String, String> versions) {
        return NOT_AVAILABLE;
    }

    public int scan(FileScanTarget target, MalwareDetail detail) {
        return NOT_AVAILABLE;
    }

    public int scanList(ListScanElement element, ListScanResult result) {
        return NOT_AVAILABLE;
    }

    public int updateProgress(ListScanResult result) {
        return NOT_AVAILABLE;
    }

    public int detachFds(int[] fds) {
        return NOT_AVAILABLE;
    }

    public int cancelScan() {
        return NOT_AVAILABLE;
    }

    public int getReadyFileCount() {
        return NOT_AVAILABLE;
    }

    public int setAllowFileSending(ScanInfo info) {
        return NOT_AVAILABLE;
    }

    public int sendFiles(Context context, Handler handler) {
        return NOT_AVAILABLE;
    }

    public int stopSendingFiles() {
        return NOT_AVAILABLE;
    }

    public int setDebugOption() {
        return NOT_AVAILABLE;
    }
}
