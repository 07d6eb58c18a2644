/*
 * Manages the engine module's on-device working area and its lifecycle state. The constructor
 * fixes the application context and the working directory, and it loads EngineMeta. initialize
 * then uses that metadata to decide which bundled asset files to copy into the working directory.
 * One int, CONTEXT_STATE, holds a phase code in its low 16 bits, with in-progress, pending and
 * locked flag bits above them. Every read and write of that int goes through a synchronized
 * method, and the is* predicates read it through getState. Subclasses supply loading, unloading,
 * the supported API range and version reporting.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.os.Build;

import com.telsarix.enginesdk.exception.EngineException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class SDKContext {
    static final String ASSET_INTERNAL_PATH_OF_ENGINE = "telsarix/engine/";
    /**
     * Begins with a separator so it can be appended straight to getFilesDir's absolute path,
     * giving ".../files/telsarix/engine/"; the trailing separator carries into every working path
     * built from it.
     */
    static final String WORKING_DIR_OF_ENGINE = File.separator + ASSET_INTERNAL_PATH_OF_ENGINE;
    /**
     * Files matched here by last path segment get the looser freshness rule in initialize, under
     * which a local copy newer than the recorded mtime is kept.
     */
    static final String[] UPDATED_FILES = {"v3mobiled.v3d", "v3mobiled2.v3d", "v3mobilen.v3d", "rootchecker2.rcd"};

    /**
     * Each completed phase code has the form 0xNN01, and the matching in-progress code is
     * STATE_ING plus 0xNN00; for example STATE_LOADING (0x10200) masked to 16 bits is 0x0200,
     * which never equals STATE_LOADED (0x0201).
     */
    protected static class STATE {
        protected static final int STATE_DEFAULT = 0x0000;
        protected static final int STATE_INITIALIZED = 0x0101;
        protected static final int STATE_LOADED = 0x0201;
        protected static final int STATE_RESTORED = 0x0301;
        protected static final int STATE_UNLOADED = 0x0401;
        /**
         * Flag bits sit above the 16-bit phase code and are OR-ed onto it, so LOADED with PENDING
         * set reads 0x20201.
         */
        protected static final int STATE_ING = 0x10000;
        protected static final int STATE_PENDING = 0x20000;
        protected static final int STATE_LOCKED = 0x40000;
        protected static final int STATE_INITIALIZING = 0x10100;
        protected static final int STATE_LOADING = 0x10200;
        protected static final int STATE_RESTORING = 0x10300;
        protected static final int STATE_UNLOADING = 0x10400;
    }

    private static final String TAG = "SDKContext";
    static final String COMMAND_LOG_DIR = "cmd/";
    static final String DEBUG_LOG_DIR = "log/debug/";
    static final String NORMAL_LOG_DIR = "log/normal/";
    static final String ERROR_HISTORY_DIR = "er_history/";
    static final String LOG_DIR = "log/";
    static final String LOG_FILE_NAME = "all.log";
    final ArrayList<String> UPDATED_FILES_LIST;
    final String LOCAL_ROOT_DIR;
    final String LOCAL_WORKING_DIR;
    private final Context BASE_CONTEXT;
    private int CONTEXT_STATE = STATE.STATE_DEFAULT;

    protected SDKContext(Context context) throws IOException, JSONException {
        // Keeps the application-wide context rather than the caller's own, so the stored reference
        // and the paths below do not depend on which component constructed the object.
        BASE_CONTEXT = context.getApplicationContext();
        LOCAL_ROOT_DIR = BASE_CONTEXT.getFilesDir().getAbsolutePath();
        LOCAL_WORKING_DIR = LOCAL_ROOT_DIR + WORKING_DIR_OF_ENGINE;
        UPDATED_FILES_LIST = new ArrayList<>(Arrays.asList(UPDATED_FILES));

        // Metadata must be loaded here because initialize reads mtime and size from EngineMeta; an
        // IOException or JSONException aborts construction.
        EngineMeta.loadMeta(context);
    }

    /**
     * Static so paths can be computed from any Context without an instance; for the same app it
     * yields the same string as LOCAL_WORKING_DIR, ending in a separator.
     */
    protected static String getWorkingDirectory(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        return context.getFilesDir().getAbsolutePath() + WORKING_DIR_OF_ENGINE;
    }

    protected static String getWorkingExternalDirectory(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        return context.getExternalFilesDir(null) + File.separator;
    }

    protected static String getCommnandLogDirectory(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        // The working directory already ends with a separator, so the result holds a doubled one,
        // such as ".../engine//cmd/", which the file system resolves as one.
        return getWorkingDirectory(context) + File.separator + COMMAND_LOG_DIR;
    }

    protected static String getDebugLogDirectory(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        return getWorkingDirectory(context) + File.separator + DEBUG_LOG_DIR;
    }

    protected static String getNormalLogDirectory(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        return getWorkingDirectory(context) + File.separator + NORMAL_LOG_DIR;
    }

    protected static String getErrorHistoryDirectory(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        return getWorkingDirectory(context) + File.separator + ERROR_HISTORY_DIR;
    }

    protected static String getLogDirectory(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        return getWorkingDirectory(context) + File.separator + LOG_DIR;
    }

    protected synchronized void setStatePending(boolean bPending) {
        if (bPending) CONTEXT_STATE |= STATE.STATE_PENDING;
        else CONTEXT_STATE &= ~STATE.STATE_PENDING;
    }

    protected synchronized void setStateLock(boolean bLocked) {
        if (bLocked) CONTEXT_STATE |= STATE.STATE_LOCKED;
        else CONTEXT_STATE &= ~STATE.STATE_LOCKED;
    }

    /**
     * Replaces the phase and the ING and LOCKED bits but carries PENDING across; from 0x20201
     * (LOADED plus PENDING), setState(STATE_UNLOADING) leaves 0x30400.
     */
    protected synchronized void setState(int state) {
        int originState = CONTEXT_STATE;
        CONTEXT_STATE = state;
        if ((originState & STATE.STATE_PENDING) != 0) {
            CONTEXT_STATE |= STATE.STATE_PENDING;
        }
    }

    protected synchronized int getState() {
        return CONTEXT_STATE;
    }

    protected synchronized void revertState(int state) {
        // A saved STATE_DEFAULT is ignored, so reverting to an unrecorded zero leaves the current
        // state untouched; any other value goes through setState and keeps PENDING.
        if (state == STATE.STATE_DEFAULT) return;
        setState(state);
    }

    protected synchronized boolean hasState(int state) {
        // True only when every bit of the argument is set, so overlapping phase codes also match:
        // in STATE_RESTORED (0x0301), hasState(STATE_LOADED) is true because 0x0301 & 0x0201 is
        // 0x0201, and hasState(STATE_DEFAULT) is always true.
        return (CONTEXT_STATE & state) == state;
    }

    public Context getBaseContext() {
        return BASE_CONTEXT;
    }

    protected boolean isRunnable() {
        // Exact comparison, so any flag bit such as PENDING or LOCKED makes this false even while
        // isLoaded stays true.
        return getState() == STATE.STATE_LOADED;
    }

    /**
     * Compares the phase code only, so a loaded context stays loaded while a flag bit is set.
     */
    protected boolean isLoaded() {
        // For example, LOADED with LOCKED (0x40201) masks to 0x0201 and counts as loaded, while
        // LOADING (0x10200) masks to 0x0200 and does not.
        return (getState() & 0xFFFF) == STATE.STATE_LOADED;
    }

    protected boolean isPending() {
        return (getState() & STATE.STATE_PENDING) != 0;
    }

    protected boolean isLocked() {
        return (getState() & STATE.STATE_LOCKED) != 0;
    }

    protected boolean isLoadable() {
        final int state = getState();
        // LOCKED does not block loading; any state past STATE_DEFAULT that is neither
        // mid-transition nor pending qualifies, including one already loaded.
        return state != STATE.STATE_DEFAULT
                && (state & STATE.STATE_ING) == 0
                && (state & STATE.STATE_PENDING) == 0;
    }

    protected boolean isAlreadyUnloaded() {
        final int state = getState();
        // Exact matches only, so a completed phase that carries any flag bit, such as UNLOADED
        // with PENDING (0x20401), is not reported as unloaded.
        return state == STATE.STATE_DEFAULT
                || state == STATE.STATE_INITIALIZED
                || state == STATE.STATE_UNLOADED
                || state == STATE.STATE_RESTORED;
    }

    protected int getDefaultState() {
        return STATE.STATE_DEFAULT;
    }

    /**
     * Keys are asset paths and values are destination names. Returns ERR_NOERROR when every file
     * is already current, otherwise the result of the last copy; it throws on the first negative
     * copy result and leaves earlier copies in place.
     */
    protected int initialize(HashMap<String, String> fileSet) throws IOException {
        if (fileSet == null || fileSet.isEmpty())
            throw new IllegalArgumentException("File Set is empty.");
        int ret = SDKResultCode.ERR_NOERROR;

        for (String src : fileSet.keySet()) {
            String dst = fileSet.get(src);
            if (dst == null) dst = src;
            String metaFilePath = new File(src).getPath();
            long metaMtime = EngineMeta.getFileMetaLong(metaFilePath, "mtime");
            long metaSize = EngineMeta.getFileMetaLong(metaFilePath, "size");
            // Only the destination's last name is used, so "sub/x.v3d" lands directly in the
            // working directory as "x.v3d".
            String localPath = LOCAL_WORKING_DIR + File.separator + new File(dst).getName();
            File localFile = new File(localPath);
            // File.length and lastModified return 0 for a missing file, so a missing local copy
            // differs from any non-zero recorded size or mtime and is copied.
            long localSize = localFile.length();
            long localMtime = localFile.lastModified();

            boolean sameFile;

            if (isUpdatedFile(src)) {
                // With a recorded mtime of 100, a local mtime of 150 keeps the file whatever its
                // size, 100 keeps it only at the recorded size, and 90 forces a copy.
                sameFile = (metaMtime < localMtime) || (metaMtime == localMtime && metaSize == localSize);
            } else {
                // Other files must match size and mtime exactly, so a local copy newer than the
                // metadata is still overwritten.
                sameFile = metaSize == localSize && metaMtime == localMtime;
            }

            if (sameFile) {
                continue;
            }

            ret = SDKUtils.copyFromAsset(BASE_CONTEXT, metaFilePath, localPath, metaMtime);
            if (ret < 0) {
                throw new IOException("Initialize failed - " + toString());
            }
        }
        return ret;
    }

    protected void checkSupportedAPILevel() {
        // Both bounds are inclusive: with min 21 and max 33, levels 21 and 33 pass, while 20 or 34
        // throws.
        if (getMinSupportedAPILevel() > Build.VERSION.SDK_INT
                || getMaxSupportedAPILevel() < Build.VERSION.SDK_INT) {
            throw new UnsupportedOperationException(toString() + " cannot support api level "
                    + Build.VERSION.SDK_INT + ".");
        }
    }

    private boolean isUpdatedFile(String path) {
        // Splits on the separator as a regular expression and compares the final segment; split
        // drops trailing empty strings, so "a/b/" yields "b", and a path with no separator is
        // compared whole.
        String[] paths = path.split(File.separator);
        return UPDATED_FILES_LIST.contains(paths[paths.length - 1]);
    }

    protected abstract void setEngineInfo();

    protected abstract String getModuleName();

    protected abstract int load() throws EngineException;

    protected abstract int unload();

    protected abstract String getCommandHistoryPath();

    protected abstract String getCommandHistoryNativePath();

    public abstract int getMaxSupportedAPILevel();

    public abstract int getMinSupportedAPILevel();

    public abstract boolean isEnginePatchable();

    public abstract Map<String, String> getVersionAll();
}
