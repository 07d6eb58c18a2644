/*
 * Holds build values and device identifiers in static fields that initialize fills. It parses the
 * Android release string into major, minor and patch numbers, stores the client key, and stores
 * the Android ID with a "0x" prefix. initialize returns false when the release cannot be parsed or
 * no Android ID is available, and the client key is stored only after parsing succeeds.
 */
package com.telsarix.enginesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

class DeviceInfo {
    static final int SDK_INT = Build.VERSION.SDK_INT;
    static final String DISPLAY = Build.DISPLAY;
    static final String RELEASE = Build.VERSION.RELEASE;
    static final String MODEL = Build.MODEL;
    static String androidId = null;
    static String clientKey = null;
    static int majorVersion;
    static int minorVersion;
    static int patchVersion;
    /**
     * Zero unless the major number could not be parsed, in which case it holds SDK_INT.
     */
    static int failedSdkInt = 0;

    @SuppressLint("HardwareIds")
    static boolean initialize(Context context, String clientKey) {
        if (!parseSystemVersion()) {
            return false;
        }

        DeviceInfo.clientKey = clientKey;

        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (id == null) {
            return false;
        }

        // An ID that already starts with "0x" is kept as is, so the prefix is never doubled.
        if (id.startsWith("0x")) {
            androidId = id;
        } else {
            androidId = "0x" + id;
        }

        return true;
    }

    private static boolean parseSystemVersion() {
        int startIndex;
        int endIndex;

        try {
            startIndex = RELEASE.indexOf('.');
            if (startIndex < 0) {
                majorVersion = Integer.parseInt(RELEASE);
                minorVersion = 0;
                patchVersion = 0;
                return true;
            } else {
                majorVersion = Integer.parseInt(RELEASE.substring(0, startIndex));
            }
        } catch (Throwable t) {
            majorVersion = 0;
            minorVersion = 0;
            patchVersion = 0;
            failedSdkInt = SDK_INT;
            return false;
        }

        try {
            startIndex += 1;
            endIndex = RELEASE.indexOf('.', startIndex);
            if (endIndex < 0) {
                minorVersion = Integer.parseInt(RELEASE.substring(startIndex));
                patchVersion = 0;
                return true;
            } else {
                minorVersion = Integer.parseInt(RELEASE.substring(startIndex, endIndex));
            }
        } catch (Throwable t) {
            minorVersion = 0;
            patchVersion = 0;
            return false;
        }

        try {
            startIndex = endIndex + 1;
            patchVersion = Integer.parseInt(RELEASE.substring(startIndex));
            return true;
        } catch (Throwable t) {
            patchVersion = 0;
            return false;
        }
    }
}
