/*
 * Keeps the version state of the three engine libraries, one EngineVersion each, selected by
 * SDKManager.ENGINE_ID through getEngine, which throws IllegalArgumentException for any other ID.
 * setEngineVersions feeds a map of library name to version line into the matching EngineVersion.
 * That EngineVersion stores the map, parses the trailing number and compares it with a latest
 * version to set the outdated flag, and the getters read this state back. updateEngineInfo asks
 * each loaded engine singleton to set its engine info. State is static and not synchronized.
 */
package com.telsarix.enginesdk;

import java.util.Map;
import java.util.TreeMap;

class EngineRegistry {

    private static final String TAG = "b";

    private static EngineVersion avEngine = new EngineVersion("libavengine.so");
    private static EngineVersion rcEngine = new EngineVersion("librcengine.so");
    private static EngineVersion updaterEngine = new EngineVersion("libupdater.so");

    private static EngineVersion getEngine(int engineType) {
        switch (engineType) {
            case SDKManager.ENGINE_ID.ANTI_VIRUS:
                return avEngine;
            case SDKManager.ENGINE_ID.ROOT_CHECKER:
                return rcEngine;
            case SDKManager.ENGINE_ID.UPDATER:
                return updaterEngine;
            default:
                throw new IllegalArgumentException("Invalid engine ID.");
        }
    }

    /**
     * Engines are updated in the order anti-virus, root checker, updater, inside one try block. An
     * IllegalStateException is logged and ends the update, so later engines are skipped, while any
     * other throwable is logged and rethrown.
     */
    protected static void updateEngineInfo() {
        try {
            AntiVirus av = AntiVirus.getInstance();
            RootChecker rc = RootChecker.getInstance();
            Updater updater = Updater.getInstance();

            if (av != null && av.isLoaded()) {
                av.setEngineInfo();
            }
            if (rc != null && rc.isLoaded()) {
                rc.setEngineInfo();
            }
            if (updater != null && updater.isLoaded()) {
                updater.setEngineInfo();
            }
        } catch (IllegalStateException e) {
            SDKLogger.normalLog(TAG, "updateEngineInfo error. " + e.toString());
        } catch (Throwable t) {
            SDKLogger.normalLog(TAG, "updateEngineInfo error. " + t.toString());
            throw t;
        }
    }

    static void setEngineVersions(int engineType, TreeMap<String, String> versMap,
                                     int latestVersion) {
        if (versMap == null) {
            throw new IllegalArgumentException("Invalid versMap.");
        }

        getEngine(engineType).parseVersion(versMap, latestVersion);
    }

    /**
     * Returns the stored map itself, so changes made by the caller reach the registry.
     */
    static Map<String, String> getEngineVersions(int engineType) {
        return getEngine(engineType).getVersions();
    }

    static boolean isEngineOutdated(int engineType) {
        return getEngine(engineType).isOutdated();
    }

    protected static int getEngineVersion(int engineType) {
        return getEngine(engineType).getVersion();
    }

    static class EngineVersion {
        TreeMap<String, String> versions = new TreeMap<>();
        String libName = null;
        int version = 0;
        boolean outdated = false;

        EngineVersion(String libName) {
            if (libName == null) {
                throw new IllegalArgumentException("Invalid libName.");
            }

            this.libName = libName;
        }

        void parseVersion(TreeMap<String, String> engineVersMap,
                                 int latestVersion) {
            if (engineVersMap == null) {
                throw new IllegalArgumentException("engineVersMap is null.");
            }

            // The map is stored before its entry is checked, so a map without this library's line
            // still replaces versions while version and outdated keep their old values.
            versions = engineVersMap;

            String verLine = versions.get(libName);
            if (verLine == null) {
                throw new IllegalArgumentException("Invalid engineVersMap.");
            }

            // Example: "libavengine.so (1234)" splits into "libavengine.so", "", "1234" (trailing
            // empty strings are dropped), so version is 1234; against latestVersion 1235 the
            // engine is outdated, against 1234 it is not.
            String[] verElms = verLine.split("[ ()]");
            try {
                version = Integer.parseInt(verElms[verElms.length - 1]);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Invalid version format(" + libName + ": " + verLine + ").");
            }

            if (version >= latestVersion) {
                outdated = false;
            } else {
                outdated = true;
            }
        }

        TreeMap<String, String> getVersions() {
            return versions;
        }

        int getVersion() {
            return version;
        }

        boolean isOutdated() {
            return outdated;
        }
    }
}
