/*
 * Keeps process-wide metadata about the OS, the engine version, the product code, the host app and
 * the device, and serves it by enum ID or by that ID's ordinal. initialize fills the static fields
 * once, under the class lock, after first initializing DeviceInfo, whose fields the getters also
 * read directly. Int-valued IDs return null from getString, and string-valued IDs return -15 from
 * getInt. Until initialize has run, this class's own fields hold their defaults: -17 for ints and
 * null for strings.
 */
package com.telsarix.enginesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataManager {

    /**
     * The ordinals are the integer indices that getInt(int) and getString(int) accept, so
     * reordering or inserting constants changes what each index returns. METADATA_ID_MAX has no
     * value and always gets the fallbacks.
     */
    public enum ID {
        METADATA_ID_OS_MAJOR,
        METADATA_ID_OS_MINOR,
        METADATA_ID_OS_PATCH,
        METADATA_ID_OS_BUILD,
        METADATA_ID_ENGINE_MAJOR,
        METADATA_ID_ENGINE_MINOR,
        METADATA_ID_ENGINE_PATCH,
        METADATA_ID_ENGINE_BUILD,
        METADATA_ID_PRODUCT_ID,
        METADATA_ID_APP_PACKAGE_NAME,
        METADATA_ID_APP_VERSION_CODE,
        METADATA_ID_ANDROID_ID,
        METADATA_ID_DEVICE_NAME,
        METADATA_ID_MAX
    }

    /***** ***** ***** ***** ***** ***** ***** ***** Class Variables Section ***** ***** ***** ***** ***** ***** ***** *****/

    private static final String ENGINE_VERSION_REGEX = "(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+) \\(Build \\d+\\)"; // To check & parse engine version
    private static final int INT_INIT_VALUE = -17; // To indicate that an int value is uninitialized or invalid

    // Variables to indicate that METADATA_ID index is in the range of METADATA_ID enum.
    private static ID[] ID_SET = ID.values();

    /**
     * Once this is true, later initialize calls return early even with different arguments, so the
     * first product code and context stay in effect.
     */
    private static boolean isInitialized = false;

    private static String APP_PACKAGE_NAME = null;
    /**
     * Starts as -17 and falls back to -17 again if the package lookup fails.
     */
    private static int APP_VERSION_CODE = INT_INIT_VALUE;
    private static int ENGINE_VERSION_MAJOR = INT_INIT_VALUE;
    private static int ENGINE_VERSION_MINOR = INT_INIT_VALUE;
    private static int ENGINE_VERSION_PATCH = INT_INIT_VALUE;
    private static int ENGINE_VERSION_BUILD = INT_INIT_VALUE;
    private static int PRODUCT_CODE = INT_INIT_VALUE;
    private static String ANDROID_ID = null;

    /***** ***** ***** ***** ***** ***** ***** ***** Method Variables Section ***** ***** ***** ***** ***** ***** ***** *****/

    static synchronized void initialize(final Context iContext, final String iLicenseKey, final int iProductCode) {

        // Check arguments' validity.
        if(iContext == null || iLicenseKey == null || iProductCode < 0) {
            throw new IllegalArgumentException("Invalid Argument(s).");
        }

        // Arguments are validated before this check, so invalid ones throw even after a successful
        // initialization, and valid ones are then ignored.
        if(isInitialized) {
            return;
        }

        // DeviceInfo is initialized first because setAndroidId reuses DeviceInfo.androidId when it
        // is set.
        DeviceInfo.initialize(iContext, iLicenseKey);

        MetadataManager.setAndroidId(iContext);

        MetadataManager.setEngineVersion();
        MetadataManager.setApplicationVersion(iContext);

        MetadataManager.PRODUCT_CODE = iProductCode;

        // The flag is set last, so if an earlier step throws, the next call runs every step again.
        MetadataManager.isInitialized = true;
    }

    /**
     * Returns the int value for an ordinal, for example getInt(4) returns ENGINE_VERSION_MAJOR. An
     * index of 14 or more (past the enum) returns -18, which is INT_INIT_VALUE - 1. This keeps it
     * separate from -17 for an unset value and -15 for a non-int ID.
     */
    @SymIndex.STIndex(index = 117)
    public static int getInt(final int iIndex) {
        int ret = INT_INIT_VALUE;

        if(ID_SET.length <= iIndex) {
            // Support Up to ID_MAX
            ret = INT_INIT_VALUE - 1;
            return ret;
        }

        switch(ID_SET[iIndex]) {
            case METADATA_ID_OS_MAJOR:
                ret = DeviceInfo.majorVersion;
                break;

            case METADATA_ID_OS_MINOR:
                ret = DeviceInfo.minorVersion;
                break;

            case METADATA_ID_OS_PATCH:
                ret = DeviceInfo.patchVersion;
                break;

            case METADATA_ID_OS_BUILD:
                ret = DeviceInfo.failedSdkInt;
                break;

            case METADATA_ID_ENGINE_MAJOR:
                ret = MetadataManager.ENGINE_VERSION_MAJOR;
                break;

            case METADATA_ID_ENGINE_MINOR:
                ret = MetadataManager.ENGINE_VERSION_MINOR;
                break;

            case METADATA_ID_ENGINE_PATCH:
                ret = MetadataManager.ENGINE_VERSION_PATCH;
                break;

            case METADATA_ID_ENGINE_BUILD:
                ret = MetadataManager.ENGINE_VERSION_BUILD;
                break;

            case METADATA_ID_PRODUCT_ID:
                ret = MetadataManager.PRODUCT_CODE;
                break;

            case METADATA_ID_APP_VERSION_CODE:
                ret = MetadataManager.APP_VERSION_CODE;
                break;
            default:
                // Reached for APP_PACKAGE_NAME, ANDROID_ID, DEVICE_NAME and METADATA_ID_MAX, none
                // of which holds an int here.
                ret = -15; // Unknown Condition
        }

        return ret;
    }

    /**
     * Delegates through the ordinal, which is always in range, and a null ID throws
     * NullPointerException.
     */
    public static int getInt(final ID iID) {
        return MetadataManager.getInt(iID.ordinal());
    }

    /**
     * Returns null for indices past the enum, for int-valued IDs, and for string fields that are
     * still unset.
     */
    @SymIndex.STIndex(index = 118)
    public static String getString(final int iIndex) {
        String ret = null;

        if(ID_SET.length <= iIndex) {
            // Support Up to ID_MAX
            return ret;
        }

        switch(ID_SET[iIndex]) {
            case METADATA_ID_APP_PACKAGE_NAME:
                ret = MetadataManager.APP_PACKAGE_NAME;
                break;

            case METADATA_ID_ANDROID_ID:
                ret = MetadataManager.ANDROID_ID;
                break;

            case METADATA_ID_DEVICE_NAME:
                ret = DeviceInfo.MODEL;
                break;

            default:
        }

        return ret;
    }

    public static String getString(final ID iID) {
        return MetadataManager.getString(iID.ordinal());
    }

    /**
     * Uses the value DeviceInfo already holds as it stands. Otherwise it reads
     * Settings.Secure.ANDROID_ID and ensures a "0x" prefix, so "1a2b" is stored as "0x1a2b".
     */
    @SuppressLint("HardwareIds")
    private static void setAndroidId(final Context context) {
        if (DeviceInfo.androidId != null) {
            MetadataManager.ANDROID_ID = DeviceInfo.androidId;
            return;
        }

        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if(androidId == null) {
            MetadataManager.ANDROID_ID = null;
            return;
        }

        // A value that already starts with "0x" is kept unchanged so the prefix is not doubled.
        if(androidId.startsWith("0x")) {
            MetadataManager.ANDROID_ID = androidId;
        }
        else {
            MetadataManager.ANDROID_ID = "0x" + androidId;
        }
    }

    private static void setEngineVersion() {
        final String VERSION_STRING = SDKManager.getVersion();
        final Pattern pattern = Pattern.compile(MetadataManager.ENGINE_VERSION_REGEX);
        final Matcher matcher = pattern.matcher(VERSION_STRING);
        if(matcher.matches()) {
            MetadataManager.ENGINE_VERSION_MAJOR = Integer.parseInt(matcher.group(1));
            MetadataManager.ENGINE_VERSION_MINOR = Integer.parseInt(matcher.group(2));
            MetadataManager.ENGINE_VERSION_PATCH = Integer.parseInt(matcher.group(3));
            MetadataManager.ENGINE_VERSION_BUILD = Integer.parseInt(matcher.group(4));
        }
        else {
            MetadataManager.ENGINE_VERSION_MAJOR = INT_INIT_VALUE;
            MetadataManager.ENGINE_VERSION_MINOR = INT_INIT_VALUE;
            MetadataManager.ENGINE_VERSION_PATCH = INT_INIT_VALUE;
            MetadataManager.ENGINE_VERSION_BUILD = INT_INIT_VALUE;
        }
    }

    /**
     * If the package lookup fails, both the name and the version code revert to their defaults
     * rather than keeping partial values.
     */
    private static void setApplicationVersion(final Context iContext) {
        final PackageManager PACKAGE_MANAGER = iContext.getPackageManager();
        try {
            MetadataManager.APP_PACKAGE_NAME = iContext.getPackageName();
            MetadataManager.APP_VERSION_CODE = PACKAGE_MANAGER.getPackageInfo(MetadataManager.APP_PACKAGE_NAME, 0).versionCode;
        }
        catch(final PackageManager.NameNotFoundException iException) {
            iException.printStackTrace();
            MetadataManager.APP_PACKAGE_NAME = null;
            MetadataManager.APP_VERSION_CODE = INT_INIT_VALUE;
        }
    }
}
