/*
 * Keeps one process-wide instance that copies tds.ini and its tdscer companion from the app's
 * assets into the working directory when the asset copy is newer. It checks both files with
 * SDKVerify and reads this app's package section for an activation flag and a ratio out of 1000.
 * initialize must run before getInstance returns anything. reload repeats the check and recomputes
 * availability, while release clears state and drops the instance. updateAvailability turns the
 * ratio into the flag that isAvailable reports, using the Android ID and the current time.
 */
package com.telsarix.enginesdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

class TDSManager {

    //================================================================================
	// Properties
	//================================================================================

    private static volatile TDSManager instance;

    /**
     * Static because verifyAndLoad looks up its section by this name; initialize sets it before
     * the constructor runs.
     */
    private static String packageName;
    /**
     * Share out of 1000: 0 means never available and 1000 always, while values in between choose
     * by adopter id in updateAvailability.
     */
    private int ratio = 0;
    private boolean activated = false;
    private boolean available = false;

    private SDKVerify verifier;
    private IniFileReader parser;
    private String iniPath;
    private String certPath;

    //================================================================================
	// Constructor
	//================================================================================

    private TDSManager(Context context) throws SDKVerify.IntegrityException, IOException {
        parser = new IniFileReader();
        verifier = new SDKVerify();

        // Any failure, checked or not, is logged, clears fields through reset and is rethrown.
        // Because instance is assigned only after the constructor returns, initialize leaves it
        // null and a later call can try again.
        try {
            iniPath = SDKContext.getWorkingDirectory(context) + "tds.ini";
            certPath = SDKContext.getWorkingDirectory(context) + "tdscer";

            // Copying comes before verification so the check sees the current files.
            copyAssetsIfNewer(context);
            verifyAndLoad();
        } catch (Throwable t) {
            SDKLogger.normalLog("TDSManager", "tds.ini error, " + t.toString());
            reset();
            throw t;
        }

    }

    //================================================================================
	// Methods
	//================================================================================

    static TDSManager getInstance() {
        return instance;
    }

    static void initialize(SDKContext sdkContext) throws SDKVerify.IntegrityException, IOException {
        if (sdkContext == null)
            throw new IllegalArgumentException("context cannot be null");

        // Double-checked locking on a volatile field: the outer test skips the lock once the
        // instance is built, and the inner one stops two racing threads from both constructing it.
        if(instance == null) {
            synchronized (TDSManager.class) {
                if (instance == null) {
                    Context ctx = sdkContext.getBaseContext();
                    packageName = ctx.getPackageName();
                    instance = new TDSManager(ctx);
                }
            }
        }
    }

    void updateAvailability() {
        try {
            if (ratio == 1000) {
                available = true;
                return;
            }

            if (ratio == 0) {
                available = false;
                return;
            }

            long curTimestamp = System.currentTimeMillis();
            String androidId = MetadataManager.getString(MetadataManager.ID.METADATA_ID_ANDROID_ID);

            if (androidId == null) {
                available = false;
                return;
            }

            // Adds the Android ID's hex digits after the first two to the current time and reduces
            // the sum mod 1000. The remainder lies in -999..999, so abs cannot overflow and the id
            // is 0..999. With ratio 250, ids 0..249 make the feature available.
            long adopterId = Math.abs((new BigInteger(androidId.substring(2), 16).longValue() + curTimestamp) % 1000);

            if (adopterId < ratio) {
                SDKLogger.normalLog("TDSManager", "TDS Adopter percentage: " + ratio + ", adopter id: " + adopterId);
                available = true;
            }
            else {
                available = false;
            }
        }
        catch (Throwable ex) {
            SDKLogger.normalLog("TDSManager", "Failed to TDS Availability function, Throwable: " + ex.toString());
            // Rethrows after logging, so direct callers see the failure; reload turns it into -1.
            throw ex;
        }
    }

    boolean isAvailable() {
        return this.available;
    }
    
    /**
     * Returns 0 on success and -1 on any throwable. On failure, activated or ratio may already
     * hold values set before the throw.
     */
    int reload() {
        try {
            verifyAndLoad();
            updateAvailability();
            return 0;
        } catch (Throwable t) {
            return -1;
        }
    }

    void release() {
        // Locks the class, as initialize does, so release and a concurrent initialize don't
        // interleave.
        synchronized (TDSManager.class) {
            reset();
            instance = null;
        }
    }

    private void copyAssetsIfNewer(Context context) throws IOException {
        File targetFile = new File(iniPath);
        // lastModified gives 0 for a missing file, so a missing copy is replaced whenever the
        // asset time is positive.
        long targetFileMtime = targetFile.lastModified();
        long assetFileMtime = EngineMeta.getFileMtime("telsarix/engine/tds.ini");
        if (assetFileMtime > targetFileMtime) {
            targetFile.delete();
            if (SDKUtils.copyFromAsset(context, "telsarix/engine/tds.ini",
                    iniPath, assetFileMtime) != 0) {
                throw new IOException("Cannot copy tds.ini from assets.");
            }
        }
        targetFile = new File(certPath);
        targetFileMtime = targetFile.lastModified();
        assetFileMtime = EngineMeta.getFileMtime("telsarix/engine/tdscer");
        if (assetFileMtime > targetFileMtime) {
            targetFile.delete();
            if (SDKUtils.copyFromAsset(context, "telsarix/engine/tdscer",
                    certPath, assetFileMtime) != 0) {
                throw new IOException("Cannot copy tdscer from assets.");
            }
        }
    }

    /**
     * Synchronized so that reloads on different threads don't mix partial updates of activated and
     * ratio.
     */
    private synchronized void verifyAndLoad() throws SDKVerify.IntegrityException, IOException {
        if(!verifier.verifyFiles(new String[]{iniPath, certPath})) {
            throw new SDKVerify.IntegrityException("tds.ini integrity check has failed.");
        }

        // Only bytes before the signature are parsed; an offset of 0 or less means no signature or
        // no content.
        int endOffset = verifier.getSignatureStartOffset(iniPath);
        if (endOffset <= 0) {
            throw new SDKVerify.IntegrityException("cannot find signature tds.ini or empty contents.");
        }

        HashMap<String, Properties> parsedIni = parser.readFile(iniPath, endOffset);

        if (parsedIni == null) {
            throw new InvalidPropertiesFormatException("Invalid tds.ini data format.");
        }

        // A package with no section is treated as fully enabled: activated, with ratio 1000.
        if(parsedIni.containsKey(packageName)) {
            Properties prop = parsedIni.get(packageName);

            // The activation key must be present and parse as an integer; if it is missing,
            // getProperty returns null and trim throws NullPointerException.
            activated = Integer.parseInt(prop.getProperty("activation").trim()) == 1;

            if (activated) {
                ratio = Integer.parseInt(prop.getProperty("ratio"));
                // An out-of-range ratio is set to 0 before the throw, so the flag stays off rather
                // than keeping the bad value.
                if (ratio < 0 || ratio > 1000) {
                    ratio = 0;
                    throw new InvalidPropertiesFormatException("Invalid tds.ini - Invalid ratio value.");
                }
            } else {
                ratio = 0;
            }

        }
        else {
            activated = true;
            ratio = 1000;
        }

    }

    /**
     * Clears the helpers as well as the flags, so this object cannot verify again; release drops
     * it so that initialize builds a fresh one.
     */
    private void reset() {
        verifier = null;
        parser = null;
        ratio = 0;
        activated = false;
        iniPath = null;
        available =  false;
    }
}
