// Stand-in for the bridge to the native update engine (libupdater.so), which cannot be had: no engine runs, the licence check always refuses.
package com.telsarix.enginesdk.update;

import android.os.Build;

import java.util.Map;

public class EngineManagerWrapper {
    /** The engine library is not there. */
    private static final int NOT_AVAILABLE = -1;
    /** "Invalid license number or package name." */
    private static final int INVALID_LICENSE = -1000;

    public EngineManagerWrapper(Object owner) {
    }

    /** The ABI directory of the engine files in the assets. */
    public static String getAbi() {
        return Build.SUPPORTED_ABIS[0];
    }

    public static String getWrapper() {
        return getAbi();
    }

    public static String getEngineDirectoryName() {
        return getAbi();
    }

    public static String getApplicationAbi() {
        return getAbi();
    }

    public int load(String path) {
        return NOT_AVAILABLE;
    }

    public int initialize(String workDir, int sdkInt) {
        return NOT_AVAILABLE;
    }

    public int unload() {
        return NOT_AVAILABLE;
    }

    public int initUpdater(String installDir, int sdkVersion) {
        return NOT_AVAILABLE;
    }

    public int checkLicenseValidity(String license, String packageName) {
        return INVALID_LICENSE;
    }

    public int getOperationFlag() {
        return 0;
    }

    public int getProductCode() {
        return NOT_AVAILABLE;
    }

    public int authenticate(AuthElement element, ResultBase result) {
        return NOT_AVAILABLE;
    }

    public int runUpdate(UpdateConfig config, UpdateResult result) {
        return NOT_AVAILABLE;
    }

    public int getProgress(UpdateStatus status) {
        return NOT_AVAILABLE;
    }

    public int stopUpdate() {
        return NOT_AVAILABLE;
    }

    public int cancel() {
        return NOT_AVAILABLE;
    }

    public int getFileVersions(Map<String, String> versions) {
        return NOT_AVAILABLE;
    }

    public int setDebugOption() {
        return NOT_AVAILABLE;
    }
}
