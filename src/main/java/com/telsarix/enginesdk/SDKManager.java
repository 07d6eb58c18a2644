/*
 * Runs one process-wide SDKManager that sets up the AntiVirus, RootChecker and Updater engines and
 * manages them for their whole lifetime. initialize builds the singleton under a lock and
 * registers each engine in the static engineMap; getEngine hands out or loads an engine; unloadAll
 * and restoreAll tear the engines down and wipe working files. Most public calls wrap their work
 * in an SDKCommandManager command record and an SDKCommandLog start and done entry, and pass
 * failures to AHLOHAClient. Reporting is two steps: prepareReport zips logs into a temporary
 * attachment while lock() holds the engines, then report renames it and hands it to
 * native_sendReport.
 */
package com.telsarix.enginesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.telsarix.enginesdk.exception.EngineException;
import com.telsarix.enginesdk.update.EngineManagerWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * Extends SDKContext, so the manager uses the same state machine as the engines (setState,
 * getState, isRunnable, isLoaded). The one live instance is held in SDK_MANAGER_CONTEXT.
 */
public class SDKManager extends SDKContext {

    private static final String TAG = "SDKManager";
    /**
     * Written into the log directory by InformationCollector just before a report attachment is
     * built, so it ends up inside the attachment.
     */
    private static final String INFORMATION_LOG_FILE_NAME = "information.log";
    /**
     * Rewritten on each first initialize with the app info lines, and the native manager library
     * version is appended to it later.
     */
    private static final String APP_INFO_LOG_FILE_NAME = "appInfo.log";
    private static final String TEMPLATE_PATH = "template/";
    /**
     * Relative to the working directory; the TEMPLATE_PATH prefix is also added to the report
     * exclusions, so template files never enter an attachment.
     */
    private static final String REPORT_TEMPLATE_PATH = TEMPLATE_PATH + "report.minfo";
    /**
     * Asset extracted by sendReport before each send; if extraction fails, the send stops with
     * RET_ERR_FILE_WRITE.
     */
    private static final String REPORT_TEMPLATE_ASSET_PATH = "telsarix/engine/template.zip";
    private static final String REPORT_ATTACHMENT = "attach.zip";
    /**
     * makeReportAttachment writes the archive under this temporary name, and prepareSendReport
     * renames it to REPORT_ATTACHMENT only when a send begins, so building and sending work on
     * separate files.
     */
    private static final String REPORT_ATTACHMENT_TEMP = "attach_.zip";
    /**
     * File name of the debug priority file in the working directory; writeLogPriority writes it
     * and initDebugPriority deletes it.
     */
    private static final String LOG_PRIORITY = "mgrcfg";
    /**
     * Subdirectories of the command log directory that hold the manager's Java and native command
     * histories.
     */
    private static final String MODULE_DIR = "mgr";
    private static final String NATIVE_MODULE_DIR = "mgrn";
    /**
     * Key used to read the native manager library's version out of the merged getVersionAll map
     * during initialize.
     */
    private static final String ENGINE_MANAGER_LIB_NAME = "libEngineManager.so";

    /**
     * Maps the public ENGINE_ID values 1 to 3 to slots, each holding the engine (or null when none
     * is loaded), its debug log path and its debug flag. The map also serves as the lock object
     * for every change to the registry. Because it is static, it outlives an instance, and unload
     * clears it.
     */
    @SuppressLint("UseSparseArrays")
    private static final HashMap<Integer, EngineSlot> engineMap = new HashMap<Integer, EngineSlot>();
    /**
     * True only inside unload's locked section; the public setDebugMode refuses to run while it is
     * set.
     */
    private static boolean isUnloading = false;
    /**
     * Static manager lock set by lock() and cleared by unlock() around report attachment building;
     * read through isManagerLocked.
     */
    private static boolean isBlocked = false;
    /**
     * Volatile so the double-checked null test in initialize sees a fully built instance. It is
     * null before initialize succeeds, after a failed verification, and after a successful unload.
     */
    private static volatile SDKManager SDK_MANAGER_CONTEXT = null;
    /**
     * Set only by the package-level setDebugMode(Context), so that a later initialize keeps the
     * priority file that call wrote instead of deleting it.
     */
    private static boolean isForceDebugging = false;
    /**
     * Marks a report send in progress; prepareSendReport answers RET_BUSY while it is set.
     */
    private static boolean isSendingReport = false;

    /**
     * The public IDs 1 to 3 are the only engineMap keys. MANAGER tags the manager's own commands
     * and logs, and IDs 8 to 11 appear only as keys for native command history directories in
     * getCommandFileMap. writeLogPriority stores the public IDs minus one, so they become 0 to 2
     * in the priority file.
     */
    public static class ENGINE_ID {
        public static final int ANTI_VIRUS = 1;
        public static final int ROOT_CHECKER = 2;
        public static final int UPDATER = 3;

        static final int MANAGER = 0;
        static final int LIB_ENGINE_MANAGER = 8;
        static final int LIB_AV = 9;
        static final int LIB_RC = 10;
        static final int LIB_UP = 11;
    }

    /**
     * Fetched right after MMSVManager.initialize in the constructor; unload destroys it when it
     * tears everything down.
     */
    private MMSVManager mmsvManager;
    private TDSManager tdsManager;
    /**
     * Command tracker for this instance, created at the end of the constructor. Instance methods
     * record commands through it, while static methods use the static SDKCommandManager calls with
     * an explicit history path.
     */
    private SDKCommandManager commandManager;
    /**
     * Kept so that getEngine can pass the license to Updater.setContext again when the Updater
     * slot is empty.
     */
    private final String LICENSE;
    static {
        System.loadLibrary("EngineManager");
        createSymTable();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Only initialize calls this, while it holds the engineMap lock. The state stays INITIALIZING
     * until every step has succeeded. If RootChecker or AntiVirus setup throws, the engines
     * already set up are destroyed before the exception is rethrown.
     */
    private SDKManager(Context context, String license)
            throws SDKVerify.IntegrityException, EngineException, IOException,
            InstantiationException, JSONException {

        super(context);
        setState(STATE.STATE_INITIALIZING);
        SDKVerify.initialize(context, EngineManagerWrapper.getWrapper());

        MMSVManager.initialize(this);
        mmsvManager = MMSVManager.getInstance();

        TDSManager.initialize(this);
        tdsManager = TDSManager.getInstance();

        // Updater must be set up before MetadataManager, which needs the Updater's product code.
        Updater.setContext(context, license);
        MetadataManager.initialize(context, EngineManagerWrapper.getWrapper(), Updater.getInstance().getProductCode());

        if (tdsManager != null) {
            tdsManager.updateAvailability();
        }
        if (mmsvManager != null) {
            mmsvManager.setSuarezCrashLog();
        }

        AHLOHAClient.initialize(license);

        // At this point only the Updater exists, so it is the only engine undone when RootChecker
        // setup fails.
        try {
            RootChecker.setContext(context);
        } catch (Exception e) {
            Updater.destroy();
            throw e;
        }

        // A NoSuchElementException from AntiVirus setup is only logged, and initialization
        // continues. AntiVirus.getInstance is still registered below. Any other exception destroys
        // both the Updater and the RootChecker before it is rethrown.
        try {
            AntiVirus.setContext(context);
        } catch (NoSuchElementException e) {
            SDKLogger.normalLog(TAG, "RC SDK : " + e.getMessage());
        } catch (Exception e) {
            Updater.destroy();
            RootChecker.getInstance().destroy();
            throw e;
        }

        // The slots receive instances that are already set up, so getEngine finds a non-null
        // engine and returns it without calling load.
        engineMap.put(ENGINE_ID.UPDATER, new EngineSlot(Updater.getInstance(), Updater.getDebugLogPath(context)));
        engineMap.put(ENGINE_ID.ANTI_VIRUS, new EngineSlot(AntiVirus.getInstance(), AntiVirus.getDebugLogPath(context)));
        engineMap.put(ENGINE_ID.ROOT_CHECKER, new EngineSlot(RootChecker.getInstance(), RootChecker.getDebugLogPath(context)));

        LICENSE = license;
        commandManager = new SDKCommandManager(this);
        // Only after this does checkEngineState accept calls, because it requires isLoaded.
        setState(STATE.STATE_LOADED);
    }

    public static void initialize(Context context, String license, OptionElement option)
            throws SDKVerify.IntegrityException, SDKVerify.InvalidDataException, EngineException,
            IOException, InstantiationException, JSONException {

        // The option is stored only when no manager exists and none was stored before, so a
        // repeated call cannot replace the options of a running manager. unload clears it again.
        if (SDK_MANAGER_CONTEXT == null && OptionElement.INSTANCE == null) {
            OptionElement.INSTANCE = option;
        }
        initialize(context, license);
    }

    /**
     * Double-checked locking on the volatile SDK_MANAGER_CONTEXT, with engineMap as the lock,
     * means only the first caller builds the manager; later or concurrent calls just log start and
     * done. Any throwable is logged, passed to AHLOHAClient and rethrown. log is set to null there
     * so that the finally block does not also print done.
     */
    @SymIndex.STIndex(index = 97)
    public static void initialize(Context context, String license)
            throws SDKVerify.IntegrityException, SDKVerify.InvalidDataException, EngineException,
            IOException, InstantiationException, JSONException {

        SDKCommandLog log = new SDKCommandLog(ENGINE_ID.MANAGER, false, 0);
        SDKCommandManager.CommandInfo cmdInfo = null;
        log.printStart();

        try {
            // Below API level 10 (GINGERBREAD_MR1) the call fails before any file or native state
            // is touched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                throw new UnsupportedOperationException("Cannot support current api level, "
                        + Build.VERSION.SDK_INT + ".");
            }

            if (SDK_MANAGER_CONTEXT == null) {
                synchronized (engineMap) {
                    if (SDK_MANAGER_CONTEXT == null) {
                        try {
                            // Loads and initializes the AsyncTask class at this point. A failure
                            // is only printed and does not stop initialization.
                            Class.forName("android.os.AsyncTask");
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        // The logger is set up first so that every normalLog call below has a
                        // destination.
                        SDKLogger.initialize(getNormalLogDirectory(context) + "all.log");

                        // The first line is written with append off and every later line with
                        // append on, so the file holds only this run's app info.
                        String[] appInfoLines = InformationGetter.getAppInfo(context).split("\n");
                        boolean isAppend = false;
                        for (String line : appInfoLines) {
                            SDKLogger.instantLog(getLogDirectory(context) + APP_INFO_LOG_FILE_NAME, TAG, line, isAppend);
                            isAppend = true;
                        }

                        // An empty license is rejected after the app info is logged but before any
                        // debug, crash or engine work is done.
                        if (SDKUtils.isEmptyString(license)) {
                            throw new IllegalArgumentException("License cannot be empty.");
                        }
                        // A stale priority file is deleted unless the package-level
                        // setDebugMode(Context) ran earlier in this process.
                        if (!isForceDebugging) {
                            initDebugPriority(context);
                        }
                        // Arguments are evaluated left to right. The PID file name is read first,
                        // then getCommandFileMap takes a snapshot of the leftover command file
                        // names and deletes the whole command log directory. The crash search then
                        // runs in the background on that snapshot.
                        setCrashEngineInfos(context,
                                SDKCommandManager.firstFileName(CrashInfoFinder.getPidFilePath(context)),
                                getCommandFileMap(context));

                        // This command is created after the cleanup above, so it survives it. A
                        // null result only logs a warning, and the finally block removes the
                        // command when it is non-null.
                        cmdInfo = SDKCommandManager.createCommand(ENGINE_ID.MANAGER, getCommandHistoryPath(context));
                        if (cmdInfo == null) {
                            Log.w(TAG, "Cannot create static command.");
                        }

                        SDKLogger.normalLog(TAG, "Initialize start.");

                        SDK_MANAGER_CONTEXT = new SDKManager(context, license);
                        // The crash report runs as a pending task; its return value is not used
                        // here.
                        sendCrashReport(context);

                        ConnectivityChangeReceiver.registerBroadcastReceiver(SDK_MANAGER_CONTEXT.getBaseContext());

                        SDKVerify verify = new SDKVerify();
                        // If verification fails, the receiver registration is undone and the
                        // singleton is reset, so a later initialize starts again from the null
                        // check.
                        if (!verify.verifyFiles(SDKVerify.SDK_INIT_FILES)) {
                            ConnectivityChangeReceiver.unregisterBroadcastReceiver(SDK_MANAGER_CONTEXT.getBaseContext());
                            SDK_MANAGER_CONTEXT = null;
                            throw new SDKVerify.InvalidDataException("Invalid code.prod/EngineManager for SDK initialize");
                        }

                        // The version comes from the merged engine version maps and is null when
                        // no engine reports the library's key.
                        String libEngineManagerVersion =
                                SDK_MANAGER_CONTEXT.getVersionAll().get(ENGINE_MANAGER_LIB_NAME);
                        SDKLogger.instantLog(getLogDirectory(context) + APP_INFO_LOG_FILE_NAME,
                                TAG, " - MSDK_VERSION: " + libEngineManagerVersion, true);

                        SDKLogger.normalLog(TAG, "Initialize done.");
                    }
                }
            }
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "Initialize error. " + e.toString());
            log.printThrowable(e);
            log = null;
            AHLOHAClient.sendException(ENGINE_ID.MANAGER, 0, e);
            throw e;
        } finally {
            if (cmdInfo != null) {
                SDKCommandManager.removeCommand(cmdInfo);
            }
            if (log != null) {
                log.printDone(0);
            }
        }
    }

    public static SDKManager getInstance() {
        if (SDK_MANAGER_CONTEXT == null) {
            throw new IllegalStateException("SDKManager was not initialized.");
        }
        return SDK_MANAGER_CONTEXT;
    }

    /**
     * Returns the engine in the slot, loading it first if the slot is empty. Returns null when
     * load() is negative or when an IntegrityException occurs. In the finally block, a normal exit
     * with an empty slot prints done with -1 and sends one error -1. For example, a load() result
     * of -2 leaves slot.engine null, so the error is sent once. A rethrown exception only sends
     * the exception.
     */
    public synchronized SDKContext getEngine(int engineID)
            throws EngineException, IOException, InstantiationException, JSONException {

        int ret = 0;
        EngineSlot slot = null;
        SDKCommandLog log = new SDKCommandLog(ENGINE_ID.MANAGER, false, 6);
        SDKCommandManager.CommandInfo cmdInfo = null;
        log.printStart();
        cmdInfo = commandManager.createCommand(6);

        SDKLogger.normalLog(TAG, "getEngine start, engineID: " + engineID);
        try {
            if (SDK_MANAGER_CONTEXT == null) {
                throw new IllegalStateException("SDKManager was not initialized.");
            }
            // Besides the null test, this rejects a manager locked by report preparation and any
            // state that is not loaded.
            checkEngineState();
            SDKContext engine = null;
            synchronized (engineMap) {
                // IDs outside the map, such as MANAGER (0) or 8, are refused here. The map only
                // ever holds the keys 1 to 3.
                if (!engineMap.keySet().contains(engineID)) {
                    throw new IllegalArgumentException("Invalid Engine ID is requested.");
                }
                slot = engineMap.get(engineID);
                if (slot.engine != null) {
                    SDKLogger.normalLog(TAG, "getEngine already loaded, engineID: " + engineID);
                    engine = slot.engine;
                    return engine;
                } else {
                    // The slot is empty only after an unload replaced it, so the engine's context
                    // is set again before its instance is fetched and loaded.
                    switch (engineID) {
                        case ENGINE_ID.ANTI_VIRUS:
                            AntiVirus.setContext(getBaseContext());
                            engine = AntiVirus.getInstance();
                            break;
                        case ENGINE_ID.ROOT_CHECKER:
                            RootChecker.setContext(getBaseContext());
                            engine = RootChecker.getInstance();
                            break;
                        case ENGINE_ID.UPDATER:
                            Updater.setContext(getBaseContext(), LICENSE);
                            engine = Updater.getInstance();
                            break;
                        default:
                            throw new IllegalArgumentException("Invalid Engine ID is requested.");
                    }
                    // On a negative result the slot stays empty, so the next getEngine for this ID
                    // tries to load again.
                    if (engine.load() < 0) {
                        SDKLogger.normalLog(TAG, "getEngine loading failed, engineID: " + engineID);
                        return null;
                    }
                    slot.setEngine(engine);
                }
                SDKLogger.normalLog(TAG, "getEngine done, engineID: " + engineID);
            }
            return engine;
        } catch (SDKVerify.IntegrityException e) {
            SDKLogger.normalLog(TAG, "IntegrityException occurred.");
            log.printThrowable(e);
            log = null;
            AHLOHAClient.sendException(ENGINE_ID.MANAGER, 6, e);
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getEngine error. " + e.toString());
            log.printThrowable(e);
            log = null;
            AHLOHAClient.sendException(ENGINE_ID.MANAGER, 6, e);
            // ret = 1 marks the exception as already reported, so the finally block does not send
            // a second error.
            ret = 1;
            throw e;
        } finally {
            if (log != null) {
                if (slot == null || slot.engine == null) {
                    log.printDone(-1);
                    if (ret == 0) {
                        AHLOHAClient.sendError(ENGINE_ID.MANAGER, 6, -1);
                    }
                } else {
                    log.printDone(0);
                }
            }
            // The instance command is deleted on every path, including the early return of an
            // already loaded engine.
            commandManager.deleteCommand(cmdInfo);
        }
        return null;
    }

    /**
     * Returns at once with 0 (already unloaded), RET_BUSY, or the PendingTaskRunner.execute
     * result. The real unload runs in the background, and the observer receives its result.
     * managerCmdInfo ends with this call. The VIRTUAL unloadCmdInfo lives as long as the pending
     * task.
     */
    public int unloadAll(final TaskObserver observer) {
        SDKCommandLog log = new SDKCommandLog(ENGINE_ID.MANAGER, false, 2);
        log.printStart();
        final int UNLOAD_IND = 2;
        final int UNLOAD_ALL_IND = 9;
        // The pending task removes the unload command itself when it completes.
        final int RESULT_TASK_PENDING = 1;
        SDKCommandManager.CommandInfo managerCmdInfo = commandManager.createCommand(UNLOAD_ALL_IND);
        final SDKCommandManager.CommandInfo unloadCmdInfo = commandManager.createCommand(UNLOAD_IND, SDKCommandManager.COMMAND_TYPE.VIRTUAL);

        int ret = -1;
        boolean isExceptionSent = false;
        SDKLogger.normalLog(TAG, "UnloadAll start.");
        try {
            if (observer == null) {
                throw new IllegalArgumentException("Invalid TaskObserver");
            }
            if (SDK_MANAGER_CONTEXT == null) {
                throw new IllegalStateException("SDKManager was not initialized.");
            }
            // The manager lock is tested before the already-unloaded check, so unload is refused
            // while a report attachment is being built, even for an unloaded manager.
            if (isManagerLocked()) {
                throw new IllegalStateException("SDKManager is locked. Cannot unload.");
            }
            if (isAlreadyUnloaded()) {
                setState(STATE.STATE_UNLOADED);
                SDKLogger.normalLog(TAG, "UnloadAll already unloaded.");
                ret = 0;
                return ret;
            }
            // A context that is already pending returns RET_BUSY rather than throwing, and the
            // finally block reports that code as an error.
            if (isPending()) {
                ret = SDKResultCode.RET_BUSY;
                SDKLogger.normalLog(TAG, "UnloadAll failed - busy error.");
                return ret;
            }
            if (!isRunnable()) {
                throw new IllegalStateException("SDKManager Context is not runnable. state: "
                        + Integer.toHexString(getState()));
            }

            PendingTaskRunner pendingTask = new PendingTaskRunner();
            // When the background unload succeeds, it nulls SDK_MANAGER_CONTEXT and clears
            // engineMap, so the observer learns of a manager that no longer exists.
            ret = pendingTask.execute(this, new PendingTaskRunner.BackgroundTask() {

                @Override
                public int runInBackground() {
                    SDKCommandManager.CommandInfo commandInfo;
                    // The background unload is recorded as its own instance command, separate from
                    // the two commands created by the caller.
                    commandInfo = commandManager.createCommand(10);
                    int ret;
                    ret = unload();
                    commandManager.deleteCommand(commandInfo);
                    return ret;
                }

                @Override
                public void onComplete(int result) {
                    SDKCommandLog log = new SDKCommandLog(ENGINE_ID.MANAGER, true, 2);
                    log.printStart();
                    if (result != 0) {
                        AHLOHAClient.sendError(ENGINE_ID.MANAGER, UNLOAD_IND, result);
                    }
                    // Removes the unload command here, because the caller's finally block skipped
                    // it when the task was still pending.
                    SDKCommandManager.removeCommand(unloadCmdInfo);
                    SDKLogger.normalLog(TAG, "Unload done, result: " + result);
                    observer.done(result);
                    log.printDone(result);
                }
            }, null);

            SDKLogger.normalLog(TAG, "UnloadAll pending task result: " + ret);
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "Unload error. " + e.toString());
            log.printThrowable(e);
            log = null;
            AHLOHAClient.sendException(ENGINE_ID.MANAGER, UNLOAD_IND, e);
            isExceptionSent = true;
            throw e;
        } finally {
            // isExceptionSent stops a thrown failure from also being reported as an error. A
            // result of 0 (including "already unloaded") or a pending task is never reported;
            // onComplete reports the task's own failure.
            if (!isExceptionSent && ret != 0 && ret != RESULT_TASK_PENDING) {
                AHLOHAClient.sendError(ENGINE_ID.MANAGER, UNLOAD_IND, ret);
            }
            if (ret != RESULT_TASK_PENDING) {
                SDKCommandManager.removeCommand(unloadCmdInfo);
            }
            SDKCommandManager.removeCommand(managerCmdInfo);
            if (log != null) {
                log.printDone(ret);
            }
        }
        return ret;
    }

    /**
     * Static and synchronized on the class. When a manager exists, it delegates to the instance
     * restoreAll, which unloads first. Otherwise it only deletes the working files. A thrown
     * failure is sent as an exception; a non-zero returned result is sent as an error. The two are
     * never both sent.
     */
    public static synchronized int restoreAll(Context context) {
        int ret = -1;
        boolean isExceptionSent = false;
        SDKCommandLog log = new SDKCommandLog(ENGINE_ID.MANAGER, false, 8);
        SDKCommandManager.CommandInfo cmdInfo = null;
        log.printStart();
        cmdInfo = SDKCommandManager.createCommand(8,
                getCommandHistoryPath(context));
        SDKLogger.normalLog(TAG, "restoreAll static start.");
        try {
            if (context == null) {
                throw new IllegalArgumentException("Application cannot be null.");
            }
            if (SDK_MANAGER_CONTEXT != null) {
                ret = SDK_MANAGER_CONTEXT.restoreAll();
                SDKLogger.normalLog(TAG, "restoreAll static done. result : " + ret);
                return ret;
            }
            // With no manager there is nothing to unload, so restore runs directly on the given
            // context.
            ret = restore(context);
            SDKLogger.normalLog(TAG, "restoreAll static done, result: " + ret);
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "restoreAll static error. " + e.toString());
            log.printThrowable(e);
            log = null;
            AHLOHAClient.sendException(ENGINE_ID.MANAGER, 8, e);
            isExceptionSent = true;
            throw e;
        } finally {
            if (!isExceptionSent && ret != 0) {
                AHLOHAClient.sendError(ENGINE_ID.MANAGER, 8, ret);
            }
            SDKCommandManager.removeCommand(cmdInfo);
            if (log != null) {
                log.printDone(ret);
            }
        }
        return ret;
    }

    /**
     * Steps in order: refuse when locked, return 0 when already RESTORED, unload synchronously,
     * require a loadable state, then delete files between RESTORING and RESTORED. Both a failure
     * and an exception revert to the state read before the unload step. This method sends nothing
     * to AHLOHAClient itself; when called through the static restoreAll, that method reports the
     * result.
     */
    public int restoreAll() {
        int ret = -1;
        int previousState = getDefaultState();
        SDKCommandLog log = new SDKCommandLog(ENGINE_ID.MANAGER, false, 7);
        SDKCommandManager.CommandInfo cmdInfo = null;
        log.printStart();
        cmdInfo = commandManager.createCommand(7);

        SDKLogger.normalLog(TAG, "restoreAll start.");
        try {
            if (isManagerLocked()) {
                throw new IllegalStateException("SDKManager was locked. Cannot restore.");
            }

            previousState = getState();
            if (previousState == STATE.STATE_RESTORED) {
                ret = 0;
                SDKLogger.normalLog(TAG, "restoreAll already done.");
                return ret;
            }

            // The private synchronous unloadAll is used here. Any negative result from it becomes
            // RET_UNLOAD_FAILED, and restore is not attempted.
            if (!isAlreadyUnloaded() && unloadAll() < 0) {
                ret = SDKResultCode.RET_UNLOAD_FAILED;
                SDKLogger.normalLog(TAG, "restoreAll error, unload failed.");
                return ret;
            }
            if (!isLoadable()) {
                throw new IllegalStateException("Cannot restore. SDKManager loadable state: "
                        + isLoadable());
            }
            setState(STATE.STATE_RESTORING);
            // restore keeps deleting after a failure and returns -1 if any entry could not be
            // deleted. That counts as failure even when most files are gone.
            if (restore(getBaseContext()) < 0) {
                ret = -1;
                SDKLogger.normalLog(TAG, "restoreAll error, restore failed.");
                revertState(previousState);
                return ret;
            }
            setState(STATE.STATE_RESTORED);
            SDKLogger.normalLog(TAG, "restoreAll done.");
            ret = 0;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "restoreAll error. " + e.toString());
            log.printThrowable(e);
            log = null;
            revertState(previousState);
            throw e;
        } finally {
            commandManager.deleteCommand(cmdInfo);
            if (log != null) {
                log.printDone(ret);
            }
        }
        return ret;
    }

    /**
     * Unloads RootChecker, then AntiVirus, then Updater, all under the engineMap lock. Each engine
     * that unloads is replaced by an empty slot. A failure marks isOK false but the other engines
     * are still tried, so only the failed engines stay loaded. Any failure reverts the state and
     * returns RET_UNLOAD_FAILED without tearing down the manager. Full success tears down the
     * shared services and nulls the singleton, so initialize must run again.
     */
    @Override
    protected int unload() {
        int previousState = getDefaultState();
        synchronized (engineMap) {
            isUnloading = true;
            previousState = getState();
            setState(STATE.STATE_UNLOADING);
            boolean isOK = true;
            try {
                SDKContext unloader;
                EngineSlot slot = engineMap.get(ENGINE_ID.ROOT_CHECKER);            // RootChecker
                unloader = slot.engine;
                // The root check is stopped before the engine is unloaded.
                if (unloader != null && !unloader.isAlreadyUnloaded()) {
                    ((RootChecker) unloader).stopCheck(false);
                    if (unloader.unload() < 0) {
                        isOK = false;
                    } else {
                        engineMap.put(ENGINE_ID.ROOT_CHECKER, new EngineSlot(
                                RootChecker.getDebugLogPath(getBaseContext())));
                    }
                }

                slot = engineMap.get(ENGINE_ID.ANTI_VIRUS);                         // AntiVirus
                unloader = slot.engine;
                if (unloader != null && !unloader.isAlreadyUnloaded()) {
                    if (unloader.unload() < 0) {
                        isOK = false;
                    } else {
                        engineMap.put(ENGINE_ID.ANTI_VIRUS, new EngineSlot(
                                AntiVirus.getDebugLogPath(getBaseContext())));
                    }
                }

                slot = engineMap.get(ENGINE_ID.UPDATER);                            // Updater
                unloader = slot.engine;
                if (unloader != null && !unloader.isAlreadyUnloaded()) {
                    // Short-circuit evaluation: when cancel returns
                    // RET_UP_CANCEL_FAIL_IN_ARM_TRANSLATOR, unload is never called and the Updater
                    // stays in its slot. Any other cancel result goes on to unload.
                    if (((Updater) unloader).cancel(false) == SDKResultCode.RET_UP_CANCEL_FAIL_IN_ARM_TRANSLATOR || unloader.unload() < 0) {
                        isOK = false;
                    } else {
                        engineMap.put(ENGINE_ID.UPDATER, new EngineSlot(
                                Updater.getDebugLogPath(getBaseContext())));
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                revertState(previousState);
                isUnloading = false;
                return SDKResultCode.RET_UNLOAD_FAILED;
            }
            if (!isOK) {
                revertState(previousState);
                isUnloading = false;
                return SDKResultCode.RET_UNLOAD_FAILED;
            }
            // Teardown runs only after all three engines are gone. The logger is released last,
            // after the map and the singleton are cleared.
            ConnectivityChangeReceiver.unregisterBroadcastReceiver(getBaseContext());
            setState(STATE.STATE_UNLOADED);
            AHLOHAClient.destroy();
            OptionElement.INSTANCE = null;
            mmsvManager.destroy();
            tdsManager.release();
            CrashInfoFinder.reset();
            engineMap.clear();
            SDK_MANAGER_CONTEXT = null;
            SDKLogger.release();
            isUnloading = false;
        }
        return 0;
    }

    /**
     * The manager has nothing to load itself; its setup happens in the constructor.
     */
    @Override
    protected int load() {
        return 0;
    }

    /**
     * Starts at 10 (GINGERBREAD_MR1) and keeps the highest minimum reported by any loaded engine.
     * A non-positive engine value is returned as it is and ends the scan. For example, minimums 9,
     * 14 and 16 give 16, and 9 never lowers the starting 10. Engines not loaded are skipped.
     */
    @Override
    public int getMinSupportedAPILevel() {
        SDKCommandManager.CommandInfo cmdInfo = null;

        cmdInfo = commandManager.createCommand(3);
        SDKLogger.normalLog(TAG, "getMinSupportedAPILevel start.");
        try {
            checkEngineState();
            int minLevel = Build.VERSION_CODES.GINGERBREAD_MR1;
            synchronized (engineMap) {
                Iterator<Integer> it = engineMap.keySet().iterator();
                while (it.hasNext()) {
                    int key = it.next();
                    SDKContext engine = engineMap.get(key).engine;
                    if (engine == null) {
                        continue;
                    }
                    int value = engine.getMinSupportedAPILevel();
                    if (value <= 0) {
                        minLevel = value;
                        return minLevel;
                    }
                    if (value > minLevel) {
                        minLevel = value;
                    }
                }
                SDKLogger.normalLog(TAG, "getMinSupportedAPILevel done. api level: " + minLevel);
                return minLevel;
            }
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getMinSupportedAPILevel error. " + e.toString());
            throw e;
        } finally {
            commandManager.deleteCommand(cmdInfo);
        }
    }

    /**
     * Starts at Integer.MAX_VALUE and keeps the lowest maximum. For example, 28 and 30 give 28.
     * With no engine loaded, the result stays Integer.MAX_VALUE.
     */
    @Override
    public int getMaxSupportedAPILevel() {
        int maxLevel = Integer.MAX_VALUE;
        SDKCommandManager.CommandInfo cmdInfo = null;

        cmdInfo = commandManager.createCommand(4);
        SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel start.");
        try {
            checkEngineState();
            synchronized (engineMap) {
                Iterator<Integer> it = engineMap.keySet().iterator();
                while (it.hasNext()) {
                    int key = it.next();
                    SDKContext engine = engineMap.get(key).engine;
                    if (engine == null) {
                        continue;
                    }
                    int value = engine.getMaxSupportedAPILevel();
                    if (value < maxLevel) {
                        maxLevel = value;
                        continue;
                    }
                }
                SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel done. api level: " + maxLevel);
            }
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel error. " + e.toString());
            throw e;
        } finally {
            commandManager.deleteCommand(cmdInfo);
        }
        return maxLevel;
    }

    /**
     * Merges every loaded engine's version map into a TreeMap, so the keys come back sorted. A key
     * reported by two engines keeps the value of whichever comes later in HashMap iteration. A
     * null engine map is skipped.
     */
    @Override
    public Map<String, String> getVersionAll() {
        TreeMap<String, String> versionMap = new TreeMap<String, String>();
        SDKCommandManager.CommandInfo cmdInfo = null;

        cmdInfo = commandManager.createCommand(5);
        SDKLogger.normalLog(TAG, "getVersionAll start.");
        try {
            checkEngineState();
            synchronized (engineMap) {
                for (int key : engineMap.keySet()) {
                    SDKContext engine = engineMap.get(key).engine;
                    if (engine == null) {
                        continue;
                    }
                    Map<String, String> map = engine.getVersionAll();
                    if (map == null) {
                        continue;
                    }
                    versionMap.putAll(map);
                }
                SDKLogger.normalLog(TAG, "getVersionAll done.");
            }
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getVersionAll error. " + e.toString());
            AHLOHAClient.sendException(ENGINE_ID.MANAGER, 5, e);
            throw e;
        } finally {
            commandManager.deleteCommand(cmdInfo);
        }
        return versionMap;
    }

    @Override
    protected void setEngineInfo() {
    }

    @Override
    protected String getModuleName() {
        return TAG;
    }

    /**
     * True as soon as any loaded engine says it is patchable; the scan stops there. With no engine
     * loaded, the result is false.
     */
    @Override
    public boolean isEnginePatchable() {
        boolean bResult = false;
        SDKCommandManager.CommandInfo cmdInfo = null;

        cmdInfo = commandManager.createCommand(20);
        SDKLogger.normalLog(TAG, "isPatchEngineExist start.");
        try {
            checkEngineState();
            synchronized (engineMap) {
                for (int key : engineMap.keySet()) {
                    SDKContext engine = engineMap.get(key).engine;
                    if (engine == null) {
                        continue;
                    }
                    if (engine.isEnginePatchable()) {
                        bResult = true;
                        break;
                    }
                }
                SDKLogger.normalLog(TAG, "isPatchEngineExist done, hasPatch: "
                        + bResult);
            }
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "isPatchEngineExist error. " + e.toString());
            throw e;
        } finally {
            commandManager.deleteCommand(cmdInfo);
        }

        return bResult;
    }

    /**
     * Both history paths are derived from the base context through the static helpers, so instance
     * and static callers resolve the same directories.
     */
    @Override
    protected String getCommandHistoryPath() {
        return getCommandHistoryPath(getBaseContext());
    }

    @Override
    protected String getCommandHistoryNativePath() {
        return getCommandHistoryNativePath(getBaseContext());
    }

    /**
     * Returns what CrashInfoFinder has gathered so far; that search runs as a background task
     * started by initialize.
     */
    public static synchronized CrashEngineInfo[] getCrashedEngineInfo() {
        return CrashInfoFinder.getCrashEngineInfos();
    }

    /**
     * Each ID must already have a slot, so before initialize (empty map) every ID is rejected.
     * Slots are flagged one by one, so a bad ID later in the array leaves the earlier ones
     * flagged. The priority file is then rewritten from every flagged slot, so flags from earlier
     * calls are kept. For example, IDs {1, 3} produce the lines "0 3" and "2 3". Finally, each
     * loaded engine among the IDs gets its debug option.
     */
    public static int setDebugMode(Context context, int[] engineIDs) {
        // This test runs before the engineMap lock is taken.
        if (isUnloading) {
            throw new IllegalStateException("SDKManager is Unloading.");
        }
        synchronized (engineMap) {
            if (context == null) {
                throw new IllegalArgumentException("Invalid Application Context.");
            }
            if (engineIDs == null || engineIDs.length == 0) {
                throw new IllegalArgumentException("Empty Debug Engine ID Set.");
            }
            for (int id : engineIDs) {
                EngineSlot slot = engineMap.get(id);
                if (slot == null) {
                    throw new IllegalArgumentException("Invalid Debug Engine ID: " + id);
                }
                slot.setDebugEnabled(true);
            }
            if (!writeLogPriority(context, engineMap)) {
                return SDKResultCode.RET_ERR_FILE_WRITE;
            }
            SDKLogger.setDebugLog(getDebugLogDirectory(context) + "all.log");
            for (int id : engineIDs) {
                EngineSlot slot = engineMap.get(id);
                if (slot != null && slot.engine != null) {
                    if (id == ENGINE_ID.ANTI_VIRUS) {
                        ((AntiVirus) slot.engine).setDebugOption();
                    } else if (id == ENGINE_ID.ROOT_CHECKER) {
                        ((RootChecker) slot.engine).setDebugOption();
                    } else if (id == ENGINE_ID.UPDATER) {
                        ((Updater) slot.engine).setDebugOption();
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Both history directories sit under the command log directory, which getCommandFileMap
     * deletes as a whole.
     */
    protected static String getCommandHistoryPath(Context context) {
        return getCommnandLogDirectory(context) + MODULE_DIR;
    }

    protected static String getCommandHistoryNativePath(Context context) {
        return getCommnandLogDirectory(context) + NATIVE_MODULE_DIR;
    }

    protected static String getDebugLogPath(Context context) {
        return getDebugLogDirectory(context);
    }

    /**
     * The File.delete result is ignored, so a missing priority file is fine.
     */
    static void initDebugPriority(Context context) {
        File priority = new File(getLogPriority(context));
        priority.delete();
    }

    /**
     * Builds its own map of all three IDs instead of using engineMap, so it works before
     * initialize. All three are flagged, and the file gets one "(id-1) 3" line for each.
     * isForceDebugging then stops initialize from deleting that file.
     */
    static synchronized int setDebugMode(Context context) {
        final HashMap<Integer, EngineSlot> allMap = new HashMap<Integer, EngineSlot>();
        allMap.put(ENGINE_ID.UPDATER, new EngineSlot(Updater.getDebugLogPath(context)));
        allMap.put(ENGINE_ID.ANTI_VIRUS, new EngineSlot(AntiVirus.getDebugLogPath(context)));
        allMap.put(ENGINE_ID.ROOT_CHECKER, new EngineSlot(RootChecker.getDebugLogPath(context)));

        if (context == null) {
            throw new IllegalArgumentException("Invalid Application Context.");
        }

        for (Integer id : allMap.keySet()) {
            EngineSlot slot = allMap.get(id);
            slot.setDebugEnabled(true);
        }

        if (!writeLogPriority(context, allMap)) {
            return SDKResultCode.RET_ERR_FILE_WRITE;
        }

        SDKLogger.setDebugLog(getDebugLogDirectory(context) + "all.log");
        isForceDebugging = true;
        return 0;
    }

    /**
     * The native return code is not checked, so the buffer's content is returned even if native
     * code wrote nothing.
     */
    static String getVersion() {
        StringBuffer v = new StringBuffer();
        native_getVersion(5, v);
        return v.toString();
    }

    /**
     * Any throwable from resolving the path or testing the file results in false.
     */
    public static synchronized boolean hasDebugLog(Context context) {
        try {
            if (new File(SDKManager.getDebugLogPath(context) + File.separator
                    + "all.log").exists()) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns RET_BUSY while any command is recorded as active, or when lock() fails because the
     * manager is already locked or a loaded engine is not runnable. Otherwise the attachment is
     * built in the background, the lock is held until onComplete releases it, and then the
     * observer is called.
     */
    public static synchronized int prepareReport(final Context context, final TaskObserver observer) {
        if (context == null || observer == null) {
            throw new IllegalArgumentException("Input parameter cannot be null.");
        }

        if (SDKCommandManager.hasActiveCommands()) {
            return SDKResultCode.RET_BUSY;
        }

        if (!lock()) {
            return SDKResultCode.RET_BUSY;
        }

        PendingTaskRunner pendingTask = new PendingTaskRunner();
        return pendingTask.execute(null, new PendingTaskRunner.BackgroundTask() {

            @Override
            public int runInBackground() {
                SDKCommandManager.CommandInfo cmdInfo = SDKCommandManager.createCommand(
                        12, getCommandHistoryPath(context));
                int ret = makeReportAttachment(context);
                SDKCommandManager.removeCommand(cmdInfo);
                return ret;
            }

            @Override
            public void onComplete(int result) {
                unlock();
                observer.done(result);
            }
        }, null);
    }

    /**
     * Same checks and lock as prepareReport, but the attachment is built on the calling thread and
     * unlock runs before the result is returned.
     */
    static synchronized int prepareReportSync(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Input parameter cannot be null.");
        }

        if (SDKCommandManager.hasActiveCommands()) {
            return SDKResultCode.RET_BUSY;
        }

        if (!lock()) {
            return SDKResultCode.RET_BUSY;
        }

        int result = makeReportAttachment(context);
        unlock();
        return result;
    }

    /**
     * prepareSendReport must first turn the temporary attachment into the sending one; a negative
     * result is returned unchanged. isSendingReport is set before the task starts and cleared in
     * onComplete, or when execute throws. The observer may be null.
     */
    public static synchronized int report(final Context context, String recipient, final int networkType,
                                          final TaskObserver observer) {
        final SMTPClientProperties mailProperties = new SMTPClientProperties.Builder(context)
                .setRecipient(recipient)
                .setWorkPath(getWorkingDirectory(context))
                .setTemplatePath(getReportTemplatePath(context))
                .setAttachmentPath(getSendingAttachmentPath(context))
                .build();

        int result = prepareSendReport(context, mailProperties);
        if (result < 0) {
            return result;
        }

        {
            PendingTaskRunner pendingTask;
            try {
                isSendingReport = true;
                pendingTask = new PendingTaskRunner();
                result = pendingTask.execute(SDK_MANAGER_CONTEXT, new PendingTaskRunner.BackgroundTask() {

                    @Override
                    public int runInBackground() {
                        SDKCommandManager.CommandInfo cmdInfo =
                                SDKCommandManager.createCommand(13,
                                        getCommandHistoryPath(context));
                        int ret = sendReport(context, networkType, mailProperties);
                        SDKCommandManager.removeCommand(cmdInfo);
                        return ret;
                    }

                    @Override
                    public void onComplete(int result) {
                        isSendingReport = false;
                        if (observer == null) {
                            return;
                        }
                        observer.done(result);
                    }
                }, null);
            } catch (Throwable t) {
                isSendingReport = false;
                t.printStackTrace();
                throw t;
            }
        }
        return result;
    }

    /**
     * Like report, but takes the recipient, issue ID and issuer from ReportData and sends on the
     * calling thread, clearing the flag when sendReport returns.
     */
    static synchronized int reportSync(final Context context, final ReportData data,
                                       final int networkType) {
        final SMTPClientProperties mailProperties = new SMTPClientProperties.Builder(context)
                .setRecipient(data.recipient)
                .setIssueID(data.issueID)
                .setIssuer(data.issuer)
                .setWorkPath(getWorkingDirectory(context))
                .setTemplatePath(getReportTemplatePath(context))
                .setAttachmentPath(getSendingAttachmentPath(context))
                .build();

        int result = prepareSendReport(context, mailProperties);
        if (result < 0) {
            return result;
        }
        isSendingReport = true;
        result = sendReport(context, networkType, mailProperties);
        isSendingReport = false;
        return result;
    }

    /**
     * A null handler is rejected before it reaches native code.
     */
    public static void setHandler(Handler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        native_setHandler(handler);
    }

    private static void deleteHandler() {
        native_deleteHandler();
    }

    /**
     * Synchronous variant used by restoreAll. Unlike the public one, it checks no manager lock,
     * records no commands and has no observer. It returns 0, RET_BUSY or unload's result.
     */
    private int unloadAll() {
        int ret;
        if (SDK_MANAGER_CONTEXT == null) {
            throw new IllegalStateException("SDKManager was not initialized.");
        }

        if (isAlreadyUnloaded()) {
            ret = 0;
            return ret;
        }
        if (isPending()) {
            ret = SDKResultCode.RET_BUSY;
            return ret;
        }
        if (!isRunnable()) {
            throw new IllegalStateException("SDKManager Context is not runnable. state: "
                    + Integer.toHexString(getState()));
        }
        ret = unload();
        return ret;
    }

    /**
     * Three checks in order: initialized, not locked by the static report lock, and this context
     * neither state-locked nor out of the loaded state.
     */
    private void checkEngineState() {
        if (SDK_MANAGER_CONTEXT == null) {
            throw new IllegalStateException("SDKManager was not initialized.");
        }
        if (isManagerLocked()) {
            throw new IllegalStateException("SDKManager Context is static-locked.");
        }
        if (isLocked() || !isLoaded()) {
            throw new IllegalStateException("SDKManager Context is not runnable. state: "
                    + Integer.toHexString(getState()));
        }
    }

    /**
     * Temporary name written by makeReportAttachment and renamed by prepareSendReport.
     */
    private static String getReportingAttachmentPath(Context context) {
        return getWorkingDirectory(context) + REPORT_ATTACHMENT_TEMP;
    }

    /**
     * sendReport deletes this file after every send, successful or not.
     */
    private static String getSendingAttachmentPath(Context context) {
        return getWorkingDirectory(context) + REPORT_ATTACHMENT;
    }

    private static String getReportTemplatePath(Context context) {
        return getWorkingDirectory(context) + REPORT_TEMPLATE_PATH;
    }

    /**
     * For each of the eight module history directories, lists the command file names. A missing
     * directory is skipped, a plain file at that path is deleted, and a null listing is skipped.
     * So the map holds only IDs whose directory could be listed. For example, a manager directory
     * with two command files gives {0: two names}. The whole command log directory is then
     * deleted, so the returned names outlive the files they came from.
     */
    private static HashMap<Integer, String[]> getCommandFileMap(Context context) {
        HashMap<Integer, String> historyDirMap = new HashMap<Integer, String>();

        // Manager
        historyDirMap.put(ENGINE_ID.MANAGER, getCommandHistoryPath(context));

        // Engine
        historyDirMap.put(ENGINE_ID.ANTI_VIRUS, AntiVirus.getCommandHistoryPath(context));
        historyDirMap.put(ENGINE_ID.ROOT_CHECKER, RootChecker.getCommandHistoryPath(context));
        historyDirMap.put(ENGINE_ID.UPDATER, Updater.getCommandHistoryPath(context));

        // Native
        historyDirMap.put(ENGINE_ID.LIB_ENGINE_MANAGER, SDKManager.getCommandHistoryNativePath(context));
        historyDirMap.put(ENGINE_ID.LIB_AV, AntiVirus.getCommandHistoryNativePath(context));
        historyDirMap.put(ENGINE_ID.LIB_RC, RootChecker.getCommandHistoryNativePath(context));
        historyDirMap.put(ENGINE_ID.LIB_UP, Updater.getCommandHistoryNativePath(context));

        HashMap<Integer, String[]> fileMap = new HashMap<Integer, String[]>();
        for (Integer key : historyDirMap.keySet()) {
            String dirPath = historyDirMap.get(key);
            File dir = new File(dirPath);
            if (!dir.exists()) {
                continue;
            }
            if (!dir.isDirectory()) {
                dir.delete();
                continue;
            }
            File[] files = dir.listFiles(SDKCommandManager.commandFileFilter);
            if (files == null) {
                continue;
            }
            String[] fileNameArray = new String[files.length];
            for (int i = 0; i < files.length; ++i) {
                fileNameArray[i] = files[i].getName();
            }
            fileMap.put(key, fileNameArray);
        }
        SDKUtils.delete(new File(SDKContext.getCommnandLogDirectory(context)));

        // Runs after the directory was deleted, so this writes into a fresh command log directory.
        CrashInfoFinder.writeCommandLog(context);
        return fileMap;
    }

    /**
     * Runs the crash search as a pending task, wrapped in a static command. The execute result and
     * the task result are both ignored.
     */
    private static void setCrashEngineInfos(final Context context,
                                            final String pidFilePath, final HashMap<Integer, String[]> commandFiles) {
        PendingTaskRunner pendingTask = new PendingTaskRunner();
        pendingTask.execute(null, new PendingTaskRunner.BackgroundTask() {

            @Override
            public int runInBackground() {
                SDKCommandManager.CommandInfo cmdInfo = SDKCommandManager.createCommand(
                        14, getCommandHistoryPath(context));
                CrashInfoFinder.start(context, pidFilePath, commandFiles);
                SDKCommandManager.removeCommand(cmdInfo);
                return 0;
            }

            @Override
            public void onComplete(int result) {
            }
        }, null);
    }

    /**
     * Deletes every entry of the engine working directory except the log directory. Deletion
     * continues past failures, and -1 is returned if any entry could not be deleted. A missing
     * directory gives a null listing and a result of 0. For example, files a and b plus the log
     * directory leave only the log directory behind.
     */
    private static int restore(Context context) {
        final String logDirAbsolutePath =
                new File(getLogDirectory(context)).getAbsolutePath();

        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File file, String filename) {
                // Plain files always pass the filter. Only a child directory whose absolute path
                // equals the log directory's is kept.
                File f = new File(file.getAbsolutePath() + File.separator + filename);
                if (!f.isDirectory()) {
                    return true;
                }
                return !(f.getAbsolutePath().equals(logDirAbsolutePath));
            }
        };

        File[] files = new File(context.getFilesDir().getAbsolutePath()
                + WORKING_DIR_OF_ENGINE).listFiles(filter);
        if (files == null) {
            return 0;
        }

        int ret = 0;
        for (File f : files) {
            if (!SDKUtils.delete(f)) {
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * Sends each CrashInfo of each crashed engine to AHLOHAClient.sendCrash from a pending task. A
     * null result from CrashInfoFinder sends nothing. initialize ignores the value returned here.
     */
    private static int sendCrashReport(final Context context) {
        PendingTaskRunner pendingTask = new PendingTaskRunner();
        return pendingTask.execute(null, new PendingTaskRunner.BackgroundTask() {
            @Override
            public int runInBackground() {
                SDKCommandManager.CommandInfo info = SDKCommandManager.createCommand(
                        15, getCommandHistoryPath(context));
                CrashEngineInfo[] infos = CrashInfoFinder.getCrashEngineInfos();
                if (infos == null) {
                    SDKLogger.normalLog(TAG, "no crash engine infos");
                    SDKCommandManager.removeCommand(info);
                    return 0;
                }

                for (CrashEngineInfo c : infos) {
                    for (CrashEngineInfo.CrashInfo ci : c.infoList) {
                        AHLOHAClient.sendCrash(c.engineID, ci.commandID, ci.errCode, ci.detail);
                    }
                }

                SDKCommandManager.removeCommand(info);
                return 0;
            }

            @Override
            public void onComplete(int result) {
            }
        }, null);
    }

    /**
     * Recreates the priority file and writes one "(id-1) 3" line for each slot whose debug flag is
     * set. For example, ID 2 gives "1 3". The text is ASCII digits, spaces and a newline, so
     * str.length() equals the byte count. If a write fails, the file is deleted and false is
     * returned.
     */
    private static boolean writeLogPriority(Context context, HashMap<Integer, EngineSlot> map) {
        File f = new File(getLogPriority(context));
        try {
            f.delete();
            // The createNewFile result is ignored, because opening the FileOutputStream below
            // creates the file anyway.
            f.createNewFile();
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }

        Set<Integer> keySet = map.keySet();
        boolean ret = false;
        try {
            String str;
            for (Integer id : keySet) {
                EngineSlot slot = map.get(id);
                if (slot.debugEnabled) {
                    // The ID is shifted down by one, so ANTI_VIRUS (1) is written as 0.
                    str = (id - 1) + " 3\n";
                    fos.write(str.getBytes(), 0, str.length());
                    fos.flush();
                }
            }
            ret = true;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (!ret) {
                f.delete();
            }
        }
        return ret;
    }

    private static String getLogPriority(Context context) {
        return getWorkingDirectory(context) + File.separator + LOG_PRIORITY;
    }

    /**
     * Removes the whole debug log directory. It is called only after an attachment has been built,
     * so the logs are already in the archive.
     */
    private static void deleteDebugLog(Context context) {
        File aDebugLog = new File(getDebugLogDirectory(context));
        SDKUtils.delete(aDebugLog);
    }

    private static boolean isManagerLocked() {
        return isBlocked;
    }

    /**
     * isBlocked is set before the engines are visited. Each loaded engine must be runnable and
     * gets its state lock. If any loaded engine is not runnable, unlock() releases the locks
     * already taken, clears the flag and false is returned. For example, with AntiVirus runnable
     * but RootChecker not, AntiVirus is locked and then released again. Empty slots are skipped.
     */
    private static synchronized boolean lock() {
        if (isManagerLocked()) {
            return false;
        }
        isBlocked = true;

        synchronized (engineMap) {
            for (Integer id : engineMap.keySet()) {
                SDKContext engine = (engineMap.get(id)).engine;
                if (engine == null) {
                    continue;
                }
                if (engine.isRunnable()) {
                    engine.setStateLock(true);
                } else {
                    unlock();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * isBlocked is cleared in the finally block, so the manager lock is released even if unlocking
     * an engine throws.
     */
    private static synchronized void unlock() {
        synchronized (engineMap) {
            try {
                for (Integer id : engineMap.keySet()) {
                    SDKContext engine = (engineMap.get(id)).engine;
                    if (engine == null) {
                        continue;
                    }
                    engine.setStateLock(false);
                }
            } finally {
                isBlocked = false;
            }
        }
    }

    /**
     * The Suarez log path is the one included path. The exclusions are the engines' excluded paths
     * plus the template directory, and the excluded files are the sending attachment and the
     * AntiVirus files. The extra AntiVirus reports and the information log are written first so
     * they are inside the archive. Each stage returns its non-zero code at once, and the debug log
     * is deleted only when all stages succeed.
     */
    private static int makeReportAttachment(Context context) {
        String suarezLogPath = Updater.getSuarezLogPathInSdcard(context);
        ArrayList<String> logPaths = new ArrayList<String>();
        logPaths.add(suarezLogPath);

        ArrayList<String> logPathsException = new ArrayList<String>();
        logPathsException.addAll(Arrays.asList(AntiVirus.getExclusionsFromReports()));
        logPathsException.addAll(Arrays.asList(RootChecker.getExclusionsFromReports()));
        logPathsException.addAll(Arrays.asList(Updater.getExclusionsFromReports()));
        logPathsException.add(TEMPLATE_PATH);

        ArrayList<String> exclusionFiles = new ArrayList<String>();
        exclusionFiles.add(getSendingAttachmentPath(context));
        exclusionFiles.addAll(Arrays.asList(AntiVirus.getExclusionFilesFromReports()));

        AntiVirus.writeAdditionalReports(context);
        InformationCollector.collectInformation(context, getLogDirectory(context) + INFORMATION_LOG_FILE_NAME);
        AttachmentMaker attachmentMaker = new AttachmentMaker(context,
                getWorkingDirectory(context) + REPORT_ATTACHMENT_TEMP);
        int ret = attachmentMaker.addPaths(logPaths);
        if (ret != 0) {
            return ret;
        }
        ret = attachmentMaker.addExclusions(logPathsException);
        if (ret != 0) {
            return ret;
        }
        ret = attachmentMaker.addExclusionFiles(exclusionFiles);
        if (ret != 0) {
            return ret;
        }
        ret = attachmentMaker.make();
        if (ret != 0) {
            return ret;
        }
        deleteDebugLog(context);

        return 0;
    }

    /**
     * Throws on a null context, an empty recipient, or while the manager is locked. Returns
     * RET_BUSY while a send is in progress or the manager is unloading or restoring. Any old
     * sending attachment is deleted, the temporary one must exist, and a failed rename returns
     * RET_INTERNAL_ERROR. A result of 0 means the sending attachment is ready.
     */
    private static int prepareSendReport(Context context, SMTPClientProperties mailProperties) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        if (SDKUtils.isEmptyString(mailProperties.recipient)) {
            throw new IllegalArgumentException("Invalid recipient. Recipient cannot be empty.");
        }

        if (isSendingReport) {
            return SDKResultCode.RET_BUSY;
        }

        if (isManagerLocked()) {
            throw new IllegalStateException("Cannot report, the attachment is making...");
        }

        if (SDK_MANAGER_CONTEXT != null) {
            int state = SDK_MANAGER_CONTEXT.getState();
            if (state == STATE.STATE_UNLOADING || state == STATE.STATE_RESTORING) {
                return SDKResultCode.RET_BUSY;
            }
        }

        File attachment = new File(getSendingAttachmentPath(context));
        // The old file is removed first so the rename target is free.
        if (attachment.exists()) {
            attachment.delete();
        }

        String tempAttachmentPath = getReportingAttachmentPath(context);
        File tempAttachment = new File(tempAttachmentPath);
        if (!tempAttachment.exists()) {
            throw new IllegalStateException("Cannot report, the attachment does not exist.");
        }

        if (!tempAttachment.renameTo(attachment)) {
            return SDKResultCode.RET_INTERNAL_ERROR;
        }
        return 0;
    }

    /**
     * Extracts the mail template, optionally watches the network, then calls native_sendReport.
     * Any non-zero native code becomes RET_INTERNAL_ERROR, and the raw value is only logged in
     * hex. The finally block deletes the attachment on every path, so sending again needs a new
     * prepareReport.
     */
    private static int sendReport(Context context, final int networkType, SMTPClientProperties mailProperties) {
        int ret;
        try {
            if (SDKUtils.extractFromAsset(context, REPORT_TEMPLATE_ASSET_PATH) != 0) {
                ret = SDKResultCode.RET_ERR_FILE_WRITE;
                Log.w(TAG, "Cannot create report mail template.");
                return ret;
            }

            ConnectivityChangeReceiver.Observer connectivityObserver = null;
            // With networkType 1, the current network type must also be 1. The observer then
            // cancels the native send as soon as the reported type changes to anything else.
            if (networkType == 1) {
                if (SDKUtils.getConnectedNetworkType(context) != 1) {
                    ret = SDKResultCode.RET_NETWORK_NOT_SUPPORTED_TYPE;
                    Log.w(TAG, "Sending report mail is failed, current network type (" +
                            SDKUtils.getConnectedNetworkType(context) + ").");
                    return ret;
                }
                connectivityObserver = new ConnectivityChangeReceiver.Observer() {

                    @Override
                    public void update(int changedNetworkType) {
                        if (changedNetworkType != networkType) {
                            native_cancelReport();
                        }
                    }
                };
                ConnectivityChangeReceiver.register(connectivityObserver);
            }

            ret = native_sendReport(mailProperties);
            if (ret != 0) {
                Log.w(TAG, "Sending report mail is failed (" + Integer.toHexString(ret) + ").");
                ret = SDKResultCode.RET_INTERNAL_ERROR;
            }

            // The observer stays registered for the whole blocking native send and is removed only
            // after it returns.
            if (connectivityObserver != null) {
                ConnectivityChangeReceiver.remove(connectivityObserver);
            }
        } finally {
            SDKUtils.delete(new File(mailProperties.attachmentPath));
        }
        return ret;
    }

    private static native int native_sendReport(Object objProperties);

    private static native int native_cancelReport();

    private static native void native_setHandler(Handler h);

    private static native void native_deleteHandler();

    private static native int native_getVersion(int cmd, StringBuffer ver);

    /**
     * Called only from createSymTable; a negative result is treated as failure.
     */
    private static native int native_createST();

    /**
     * The two-argument constructor is used when initialize registers engines. The one-argument
     * constructor leaves engine null and is used for the empty slots left after an unload and for
     * the standalone map in setDebugMode(Context).
     */
    static class EngineSlot {
        String debugLogPath;
        SDKContext engine = null;
        boolean debugEnabled = false;

        EngineSlot(String debugLogPath) {
            this.debugLogPath = debugLogPath;
        }

        EngineSlot(SDKContext engine, String debugLogPath) {
            this.engine = engine;
            this.debugLogPath = debugLogPath;
        }

        void setEngine(SDKContext engine) {
            this.engine = engine;
        }

        void setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
        }
    }

    // Fills the Java symbol table from every module and builds the native one from it.
    private static void createSymTable() {
        // Runs only while ST.n is null, so the work happens once per class load. The array is
        // sized to SymIndex.SYMS_COUNT and filled by the four module registrations. Every index
        // must then be non-null before native_createST runs. Any failure becomes an
        // ExceptionInInitializerError.
        if (ST.n == null) {
            ST.n = new String[SymIndex.SYMS_COUNT];
            try {
                SymbolRegistry.registerSymbols();
                com.telsarix.enginesdk.av.SymbolRegistry.registerAll();
                com.telsarix.enginesdk.rootcheck.RootCheckSymbols.registerSymbols();
                com.telsarix.enginesdk.update.UpdateSymbols.registerSymbols();
            } catch (Throwable t) {
                throw new ExceptionInInitializerError(t);
            }

            int i;
            for (i = 0; i < SymIndex.SYMS_COUNT; i++) {
                if (ST.n[i] == null) {
                    throw new ExceptionInInitializerError("ST.n[" + i + "] is null");
                }
            }

            // On native failure the array is reset to null, so that the null test still reads as
            // not built.
            if (native_createST() < 0) {
                ST.n = null;
                throw new ExceptionInInitializerError("Fail to create native table");
            }
        }
    }
}
