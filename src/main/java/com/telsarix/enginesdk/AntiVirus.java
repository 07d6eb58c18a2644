/*
 * Wraps a native antivirus engine behind one shared instance. setContext constructs it, which
 * copies the rule files and the platform library, then verifies those files and calls load(). Most
 * public calls record a command, require a loaded engine through checkEngineState, and either do
 * the work directly or queue it on PendingTaskRunner or ScanTask. In finally they delete the
 * command and report failures. Background jobs share the `state` bit mask (1 list scan, 2 cancel,
 * 4 file sending, 8 stop sending), so a second job of the same kind gets RET_BUSY. Cancel and stop
 * requests queue behind the scan or sending they interrupt. Static helpers build log paths and
 * write hash reports.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.telsarix.enginesdk.SDKManager.ENGINE_ID;
import com.telsarix.enginesdk.av.EngineManagerWrapper;
import com.telsarix.enginesdk.av.FileScanTarget;
import com.telsarix.enginesdk.av.ListScanElement;
import com.telsarix.enginesdk.av.MalwareDetail;
import com.telsarix.enginesdk.av.ScanCallback;
import com.telsarix.enginesdk.av.ScanInfo;
import com.telsarix.enginesdk.av.ScanListener;
import com.telsarix.enginesdk.av.ScanObserver;
import com.telsarix.enginesdk.av.ScanResultLogger;
import com.telsarix.enginesdk.av.ScanTask;
import com.telsarix.enginesdk.exception.EngineException;
import com.telsarix.enginesdk.b.StorageAccessManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * 백신 엔진과 통신하는 클래스입니다.
 */
public class AntiVirus extends SDKContext {
    /**
     * 모바일용 엔진에서 scanScope 설정값 입니다.
     */
    public static class SCAN_SCOPE{

        /** 모든 악성이 진단됩니다. */
        public static final int ALL = 3;

        /** 악성만 진단 합니다. */
        public static final int MALWARE_ONLY = 0x01;

        /**
         * Holds the same value as ALL. The scan methods only compare the level against
         * MALWARE_ONLY: any level above 1, such as 3, is rejected unless the PUA_SCAN operation
         * flag is present.
         */
        public static final int PUA = 3;

    }

    /**
     * 패키지 진단에 대한 엔진에서 scanScope 설정값 입니다.
     */
    public static class DETECTED_SCOPE{

        /** 감염된 패키지가 아님 */
        public static final int NONE = 0;

        /** 악성 패키지임 */
        public static final int MALWARE = 1;

        /** PUA 패키지임 */
        public static final int PUA = 2;

    }

    /**
     * 모바일용 엔진에서의 TargetApplicationScope설정값 입니다<br/>
     * 대상패키지 진단 옵션 설정값 입니다.<br/>
     * 설정값에 따라서 대상의 범위가 달라집니다.<br/>
     */
    public static class TARGET_APPLICATION_SCOPE{

        /** 설치진단이 실행되지 않습니다. */
        public static final int NONE = 0x00;

        /** 서드파티 애플리케이션을 진단 합니다. */
        public static final int THIRD_PARTY_ONLY = 0x01;

        /** 서드파티 애플리케이션을 진단 합니다. 또한 시스템 애플리케이션을 진단 합니다. */
        public static final int ALL = 0x02;
    }

    /**
     * 모바일용 엔진에서의 악성코드의 유형값 입니다.<br/>
     */
    public static class MALWARE_TYPE{

        /** 악성코드가 아닙니다. */
        public static final int NONE = 0;

        /** 감염형 악성코드입니다. */
        public static final int VIRUS = 1;

        /** 스파이웨어 입니다. */
        public static final int SPYWARE = 2;

        /** 애드웨어 입니다. */
        public static final int ADWARE = 3;

        /** 잠재적으로 원하지 않는 프로그램입니다. */
        public static final int PUP = 4;

        /** 트로이목마입니다. */
        public static final int TROJAN = 5;

        /** 웜입니다. */
        public static final int WORM = 6;

        /** appcare입니다. */
        public static final int APPCARE = 7;

        /** 알려지지 않은 악성코드입니다. */
        public static final int UNKNOWN_HARMFUL = 8;
    }

    /**
     * 클라우드 연결 스캔을 수행할 네트워크 설정값입니다.
     */
    public static class CLOUD_SCAN_TYPE {
        /** 클라우드 연결 스캔을 수행하지 않습니다. */
        public static final int NONE = 0;

        /** WIFI만을 통해서 클라우드 연결 스캔을 수행합니다. */
        public static final int WIFI_ONLY = 1;

        /** WIFI또는 Cellular Network사용시 클라우드 연결 스캔을 수행합니다. */
        public static final int WIFI_OR_CELLULAR_NETWORK = 2;
    }

    /**
     * 모바일용 엔진에서의 파일타입값입니다.<br/>
     */
    public static class FILE_TYPE{

        /** AppCare 테스트용 */
        public static final int FILE_TYPE_ERROR = 0;

        /** AppCare 테스트용 */
        public static final int FILE_TYPE_APK = 1;

        /** AppCare 테스트용 */
        public static final int FILE_TYPE_DEX = 2;

        /** 테스트용 */
        public static final int GENERAL = 3;

    }

    /**
     * 파일을 진단한 스캐너의 종류입니다.<br/>
     */
    public static class SCANNER_TYPE {
        /**
         * 시그니처 기반 스캐너를 통해 진단되었습니다.
         */
        public static final int SIGNATURE_SCANNER = 0;
        /**
         * iris스캐너를 통해 진단되었습니다.
         */
        public static final int IRIS_SCANNER = 1;
        /**
         * 클라우드 연동 스캔을 통해 진단되었습니다.
         */
        public static final int CLOUD_SCANNER = 2;
    }

    /**
     * 진단된 파일의 네트워크 환경입니다.<br/>
     */
    public static class NETWORK_TYPE {
        /** WIFI 네트워크 */
        public static final int TYPE_WIFI = 1;

        /** Cellular Network */
        public static final int TYPE_MOBILE = 0;

        /** WIFI또는 Cellular Network를 사용하지 않는 경우 */
        public static final int TYPE_OTHERS = -1;
    }

    /**
     * 진단된 파일 대상의 등급입니다.<br/>
     */
    public static class SCAN_RESULT_TYPE {
        /**
         * 백신엔진에 의해 진단 되지 않았거나, 오류가 발생한 경우
         */
        public static final int NOT_AVAILABLE = -1;

        /**
         * 확인되지 않은 파일입니다.
         */
        public static final int UNKNOWN = 0;

        /**
         * 악성코드에 해당하는 파일입니다.
         */
        public static final int BLACK = 1;

        /**
         * 정상파일에 해당하는 파일입니다.
         */
        public static final int WHITE = 2;
    }

    /**
     * 클라우드 연결 스캔 기능을 위한 파일 업로드 타입입니다.<br/>
     */
    public static class FILE_UPLOAD_FILE_TYPE {

        /**
         * Upload type code 0, for an APK file.
         */
        public static final int TYPE_APK = 0;

        /**
         * Upload type code 1, used as named; the code here gives it no further meaning.
         */
        public static final int TYPE_AAPK = 1;
    }

    /**
     * 클라이언트 저장소 타입입니다.<br/>
     */
    public static class STORAGE_MODE {

        /** Legacy Android Storage*/
        public static final int LEGACY_STORAGE = 0;

        /** Scoped Storage */
        public static final int SCOPED_STORAGE = 1;
    }

    /**
     * 진단 대상 타입입니다.<br/>
     */
    public static class TARGET_TYPE {

        /** 미설정*/
        public static final int TARGET_NONE = 0;

        /** 파일 경로*/
        public static final int TARGET_PATH = 1;

        /** URI */
        public static final int TARGET_URI = 2;
    }

    /**
     * Serves as the log tag for every SDKLogger and android.util.Log call here, and getModuleName
     * returns it as the module name.
     */
    private static final String TAG = "AV";

    /**
     * Name the packed library is copied under in the working directory. ENGINE_PATH is built from
     * it, and getEngineVersion also uses it as the key into the engine version map.
     */
    private static final String LIB_NAME = "libavengine.so";

    /**
     * Asset name of the library inside the per-platform folder. The constructor maps it to
     * LIB_NAME when copying.
     */
    private static final String PACKED_LIB_NAME = "libavengine";

    /**
     * Subdirectory name appended to the command log, debug log and normal log directories, so
     * files for this module stay apart from other engines.
     */
    private static final String MODULE_DIR = "av";
    /**
     * Separate subdirectory for the native-side command history, returned by
     * getCommandHistoryNativePath.
     */
    private static final String NATIVE_MODULE_DIR = "avn";

    /**
     * hash.log is written by createFileHashInfo into the debug log directory. malware.log is the
     * scan result log that ScanResultLogger receives at construction.
     */
    private static final String FILE_HASH_LOG = "hash.log";
    private static final String FILE_RESULT_LOG = "malware.log";

    /**
     * Directory names returned by getExclusionsFromReports for report generation to skip.
     */
    private static final String[] REPORT_EXCLUSION_DIRS = new String[] {
            "unzip",
            "caches",
            "shadow"
    };
    /**
     * Rule file names. The same array is copied at construction through the three aliases below,
     * and writeRuleHash walks it to log each file's hash or its absence.
     */
    private static final String[] REPORT_EXCLUSION_FILES = new String[] {
            "v3mobiled.v3d",
            "v3mobiled2.v3d",
            "v3mobilen.v3d"
    };

    /**
     * Aliases picked by array index, so reordering REPORT_EXCLUSION_FILES changes which file
     * becomes the signature version key in getSignatureVersion and which name appears in the
     * integrity failure message.
     */
    private static final String RULE_SIG_FILE_NAME = REPORT_EXCLUSION_FILES[0];
    private static final String RULE_SIG_FILE_NAME2 = REPORT_EXCLUSION_FILES[1];
    private static final String RULE_NAME_FILE_NAME = REPORT_EXCLUSION_FILES[2];

    /**
     * Singleton read without a lock by getInstance and checkEngineState. It is volatile so the
     * double-checked locking in setContext publishes a fully built instance. destroy, unload and a
     * failed load set it back to null.
     */
    private static volatile AntiVirus ANTIVIRUS_CONTEXT = null;
    /**
     * Static so SingleScanRunnable and the anonymous background tasks can reach the engine without
     * an instance. The constructor replaces it and destroy clears it, after which calls that use
     * it fail.
     */
    private static volatile EngineManagerWrapper ENGINE_MANAGER = null;

    /**
     * Shared feature flags. The scan methods consult them to reject PUA, path, R-Scan and cloud
     * options that are not enabled.
     */
    private static SDKOperationManager operationManager = SDKOperationManager.getInstance();
    /**
     * Runner for single-file scans. Cancel and file sending instead create a fresh runner per
     * call.
     */
    private PendingTaskRunner pendingTaskThread;
    private SDKCommandManager commandManager;
    private MMSVManager mmsvManager;
    private final String ENGINE_PATH;

    /**
     * Set once in the constructor. When true, a path target is refused with RET_PERMISSION_DENIED
     * unless it is an installed app, and list scans by path are refused outright.
     */
    private boolean appliedScopedStorage = false;

    /**
     * Bit mask of running background jobs (1 list scan, 2 cancel, 4 file sending, 8 stop sending).
     * Only the synchronized helpers hasTaskState, setTaskState and releaseTaskState read or change
     * it.
     */
    private int state = 0;
    /**
     * Latch of the file sending in progress, or null when none runs. stopSendingFiles hands it to
     * its runner so the stop waits until the sending completes and counts the latch down.
     */
    private LatchPendingTask taskSendFiles = null;

    /**
     * Guards permissionDeniedUris, which list scans rewrite and getPermissionDeniedUris reads,
     * possibly from different threads.
     */
    private final Object uriPermLock = new Object();
    /**
     * Created only on Android Q and later. The URI branch of the list scan, the only place that
     * fills it, returns early below Q, so it is never touched while null.
     */
    private ArrayList<Uri> permissionDeniedUris;

    /**
     * Runs under setContext's class lock. The state goes to INITIALIZING first and reaches
     * INITIALIZED only if every step below completes without throwing.
     */
    private AntiVirus(Context context) throws IOException, JSONException {
        super(context);
        setState(STATE.STATE_INITIALIZING);

        String enginePlatform = EngineManagerWrapper.getPlatformName();
        // For a platform name p this yields telsarix/engine/p/libavengine, so each CPU platform
        // ships its own library asset.
        String libPath = "telsarix/engine/" + enginePlatform + File.separator + PACKED_LIB_NAME;

        // Maps each asset path to a destination name: null for the three rule files and LIB_NAME
        // for the library, so the library lands under its loadable name.
        HashMap<String, String> filesToCopy = new HashMap<String, String>();
        filesToCopy.put("telsarix/engine/" + RULE_SIG_FILE_NAME, null);
        filesToCopy.put("telsarix/engine/" + RULE_SIG_FILE_NAME2, null);
        filesToCopy.put("telsarix/engine/" + RULE_NAME_FILE_NAME, null);
        filesToCopy.put(libPath, LIB_NAME);

        initialize(filesToCopy);

        // The wrapper receives this instance and must be created after initialize copied the
        // files. Being static, it replaces any wrapper a previous instance left behind.
        ENGINE_MANAGER = new EngineManagerWrapper(this);
        // Plain string concatenation with no separator, so LOCAL_WORKING_DIR must already end with
        // one for the path to point inside the directory.
        ENGINE_PATH = LOCAL_WORKING_DIR + LIB_NAME;
        pendingTaskThread = new PendingTaskRunner();

        commandManager = new SDKCommandManager(this);

        mmsvManager = MMSVManager.getInstance();

        // Decided once here; a later change in the app's storage mode is not seen until a new
        // instance is built.
        if(SDKUtils.isScopedStorageRequired(context)){
            appliedScopedStorage = true;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            permissionDeniedUris = new ArrayList<Uri>();
        }

        // Scan result logging targets the normal log directory, as in N/av/malware.log for a
        // directory N.
        ScanResultLogger.init(getScanResultLogPath(context));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // StorageAccessManager is only initialized on Q and later, matching unload, which
            // releases it only on those versions.
            StorageAccessManager.init(context);
        }

        setState(STATE.STATE_INITIALIZED);
    }

    @Override
    public String toString() {
        // Returns just the class name, "AntiVirus", without instance details.
        return getClass().getSimpleName();
    }

    /**
     * 내부 인스턴스를 설정합니다.<br/>
     */
    static void setContext(Context context) throws SDKVerify.IntegrityException, EngineException, IOException, InstantiationException, JSONException {
        // Double-checked locking: the unsynchronized test skips the lock once an instance exists,
        // and the second test inside the lock stops two threads from both building one.
        if (ANTIVIRUS_CONTEXT == null) {
            synchronized (AntiVirus.class) {
                if (ANTIVIRUS_CONTEXT == null) {
                    // Command id 0 is recorded in this module's command history for the whole
                    // setup and removed in finally, whether setup succeeds or throws.
                    SDKCommandManager.CommandInfo cmd = SDKCommandManager.createCommand(0, getCommandHistoryPath(context));

                    try {
                        ANTIVIRUS_CONTEXT = new AntiVirus(context);

                        // File verification runs after construction copied the files. On failure
                        // destroy clears both statics before IntegrityException is thrown, so no
                        // half-verified instance stays reachable.
                        if (!new SDKVerify().verifyFiles(SDKVerify.GET_AV_ENGINE_FILES)) {
                            AntiVirus instance = AntiVirus.getInstance();
                            if(instance != null) {
                                instance.destroy();
                            }
                            throw new SDKVerify.IntegrityException("avengine/" + RULE_NAME_FILE_NAME
                                    + " integrity check has failed");
                        }

                        // load() returns a negative code for a plain load failure and throws
                        // EngineException when a patch is required; both paths leave
                        // ANTIVIRUS_CONTEXT null.
                        if (ANTIVIRUS_CONTEXT.load() < 0) {
                            ANTIVIRUS_CONTEXT = null;
                            throw new InstantiationException("Fail to load AntiVirus");
                        }
                    } catch(EngineException e) {
                        // Clears the singleton so a later setContext call retries from scratch
                        // instead of returning an instance whose engine is not loaded.
                        ANTIVIRUS_CONTEXT = null;
                        SDKLogger.normalLog(TAG, "PatchRequiredException " +
                                e.toString());
                        throw e;
                    } finally {
                        SDKCommandManager.removeCommand(cmd);
                    }
                }
            }
        }
    }

    /**
     * Returns null before setContext succeeds and after destroy, unload or a failed load, so
     * callers must check the result.
     */
    static AntiVirus getInstance() {
        return ANTIVIRUS_CONTEXT;
    }

    /**
     * 엔진이 지원할 수 있는 API의 최소레벨값을 확인 할 수 있습니다.<br/>
     *
     * @return 엔진 최소지원 레벨 <br/>
     */
    @Override
    public int getMinSupportedAPILevel() {
        // Looks up the registered engine version and asks mmsvManager for the lowest API level it
        // supports. The first argument 0 is the same one setEngineInfo passes to
        // getLatestBuildCounter. Command 3 is recorded for the call, and errors are logged and
        // rethrown unchanged.
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(3);
        SDKLogger.normalLog(TAG, "getMinSupportedAPILevel start.");
        try {
            checkEngineState();
            int engineVersion = EngineRegistry.getEngineVersion(ENGINE_ID.ANTI_VIRUS);

            int ret = mmsvManager.getSupportedMinAPILevel(0, engineVersion);
            SDKLogger.normalLog(TAG, "getMinSupportedAPILevel done, api level: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getMinSupportedAPILevel error. " + e.toString());
            throw e;
        } finally {
            commandManager.deleteCommand(cmd);
        }
    }

    /**
     * 엔진이 지원할 수 있는 API의 최대레벨값을 확인 할 수 있습니다.<br/>
     *
     * @return 엔진 최대지원 레벨 <br/>
     */
    @Override
    public int getMaxSupportedAPILevel() {
        // Mirrors getMinSupportedAPILevel with command 4, asking mmsvManager for the highest
        // supported API level of the registered engine version.
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(4);
        SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel start.");
        try {
            checkEngineState();
            int engineVersion = EngineRegistry.getEngineVersion(ENGINE_ID.ANTI_VIRUS);
            int ret = mmsvManager.getSupportedMaxAPILevel(0, engineVersion);
            SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel done, api level: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel error. " + e.toString());
            throw e;
        } finally {
            commandManager.deleteCommand(cmd);
        }
    }

    /**
     * 엔진, 시그니처 버전정보를 포함하는 Map 값을 반환
     * @return 버전 정보 Map
     */
    @Override
    public Map<String, String> getVersionAll() {
        // Returns the version map that setEngineInfo registered after load, keyed by file names
        // such as LIB_NAME and RULE_NAME_FILE_NAME.
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(5);
        try {
            checkEngineState();
            return EngineRegistry.getEngineVersions(ENGINE_ID.ANTI_VIRUS);
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getVersionAll error. " + e.toString());
            throw e;
        } finally {
            commandManager.deleteCommand(cmd);
        }
    }

    /**
     * 엔진 패치가 필요한지 확인합니다 <br/>
     *
     * @return 엔진 패치 필요 여부 <br / >
     *  true : 업데이트 필요 <br / >
     */
    @Override
    public boolean isEnginePatchable() {
        // Unlike the version getters, this writes a start/done command log. On an exception the
        // log records the throwable and is set to null so finally does not also print a done line.
        SDKCommandLog done = new SDKCommandLog(ENGINE_ID.ANTI_VIRUS, false, 20);
        done.printStart();
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(20);
        SDKLogger.normalLog(TAG, "isEnginePatchable start.");

        boolean result = false;

        try {
            checkEngineState();
            result = EngineRegistry.isEngineOutdated(ENGINE_ID.ANTI_VIRUS);
            SDKLogger.normalLog(TAG, "isEnginePatchable done, " + result);
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "isEnginePatchable error. " + e.toString());
            done.printThrowable(e);
            done = null;
            throw e;
        } finally {
            commandManager.deleteCommand(cmd);

            if (done != null) {
                // The done log distinguishes an available patch (RET_PATCH_EXIST) from none (0),
                // although the method itself only returns the boolean.
                if (result) {
                    done.printDone(SDKResultCode.RET_PATCH_EXIST);
                } else {
                    done.printDone(0);
                }
            }
        }
        return result;
    }

    /**
     * 현재 시그니처의 버전정보를 반환합니다. <br/>
     *
     * @return String 시그니처 버전 <br/>
     */
    public String getSignatureVersion() {
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(6);
        SDKLogger.normalLog(TAG, "getSignatureVersion start.");
        try {
            String ret;
            checkEngineState();
            // Reads the version registered under the third rule file's name. Map.get yields null
            // when setEngineInfo did not register that key, for example when reading engine info
            // failed.
            ret = EngineRegistry.getEngineVersions(ENGINE_ID.ANTI_VIRUS).get(RULE_NAME_FILE_NAME);
            SDKLogger.normalLog(TAG, "getSignatureVersion done, result: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getSignatureVersion error. " + e.toString());
            throw e;
        } finally {
            commandManager.deleteCommand(cmd);
        }
    }

    /**
     * 현재 엔진의 버전정보를 반환합니다. <br/>
     *
     * @return String 엔진 버전  <br/>
     */
    public String getEngineVersion() {
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(7);
        SDKLogger.normalLog(TAG, "getEngineVersion start.");
        try {
            String ret;
            checkEngineState();
            // Same lookup as getSignatureVersion but keyed by the library name, so the engine
            // version comes from the same registered map.
            ret = EngineRegistry.getEngineVersions(ENGINE_ID.ANTI_VIRUS).get(LIB_NAME);
            SDKLogger.normalLog(TAG, "getEngineVersion done, result: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getEngineVersion error. " + e.toString());
            throw e;
        } finally {
            commandManager.deleteCommand(cmd);
        }
    }

    /**
     * 하나의 파일에 대해 진단을 수행합니다.<br/>
     * Path대상진단, URI대상진단 두 가지 방안을 지원합니다. <br/>
     *
     * @param scanTarget  진단대상 파일의 대한 정보<br/>
     * @param callback 진단 결과를 받을 콜백 <br/>
     * @return 진단이 시작되면 0, 진단을 시작하지 못하면 음수값이 반환됩니다. <br/>
     * @throws FileNotFoundException 전달된 대상의 path가 존재하지 않는 경우 <br/>
     */
    public int scan(FileScanTarget scanTarget, ScanListener callback) throws FileNotFoundException {
        // Uses two command records: cmd (30) covers this call, and threadCmd (8, virtual) is
        // handed to SingleScanRunnable, which removes it in onComplete. If the scan is not queued
        // (ret != 0), finally deletes threadCmd here instead.
        SDKCommandLog done = new SDKCommandLog(ENGINE_ID.ANTI_VIRUS, false, 8);
        done.printStart();
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(30);
        SDKCommandManager.CommandInfo threadCmd = commandManager.createCommand(8, SDKCommandManager.COMMAND_TYPE.VIRTUAL);
        SDKLogger.normalLog(TAG, "scan Single start.");

        int ret = -1;
        try {
            checkEngineState();
            checkSupportedAPILevel();

            if (scanTarget == null) {
                throw new IllegalArgumentException("Invalid SingleScanElement");
            } else if (callback == null) {
                throw new IllegalArgumentException("Invalid SingleScanCallback");
            }

            // Validation runs in a fixed order: engine state, API level, null arguments, feature
            // flags, then the target itself. Level 3 exceeds MALWARE_ONLY (1), so it needs
            // PUA_SCAN.
            if(!operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.PUA_SCAN) && scanTarget.getScanLevel() > SCAN_SCOPE.MALWARE_ONLY) {
                throw new UnsupportedOperationException("PUA scan");
            }
            // Without SPECIFIED_PATH_SCAN only installed applications may be scanned, whatever the
            // target type.
            if(!operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.SPECIFIED_PATH_SCAN) && !scanTarget.isInstalledApp()) {
                throw new UnsupportedOperationException("Only installed application scan is supported");
            }
            if(!operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.R_SCAN) && scanTarget.isRScanEnabled()) {
                throw new UnsupportedOperationException("R-Scan");
            }
            if(!operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.CLOUD_SCAN) && scanTarget.getCloudScanType() != CLOUD_SCAN_TYPE.NONE) {
                throw new UnsupportedOperationException("Cloud scan");
            }

            // A missing path throws FileNotFoundException, while a non-installed path under scoped
            // storage returns RET_PERMISSION_DENIED without throwing. Callers see two different
            // failure styles.
            if (scanTarget.getTargetType() == TARGET_TYPE.TARGET_PATH) {
                String path = scanTarget.getTargetPath();
                if (!new File(path).exists()) {
                    throw new FileNotFoundException("Cannot found ["+ path + "]");
                }
                if(!scanTarget.isInstalledApp() && appliedScopedStorage) {
                    SDKLogger.normalLog(TAG, "single scan fail: no permission on scoped storage: "
                            + scanTarget.getTargetPath());
                    ret = SDKResultCode.RET_PERMISSION_DENIED;
                    return ret;
                }
            } else if (scanTarget.getTargetType() == TARGET_TYPE.TARGET_URI) {
                // Four URI checks each return RET_PERMISSION_DENIED early: Android below Q, an
                // installed app (which must use a path), no access permission, or a descriptor
                // that cannot be opened.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    SDKLogger.normalLog(TAG, "single scan fail: SDK INT : " + android.os.Build.VERSION.SDK_INT);
                    ret = SDKResultCode.RET_PERMISSION_DENIED;
                    return ret;
                }
                if(scanTarget.isInstalledApp()) {
                    SDKLogger.normalLog(TAG, "single scan fail: Should use path for installed app");
                    ret = SDKResultCode.RET_PERMISSION_DENIED;
                    return ret;
                }
                if (!SDKUtils.checkFileUriAccessPermission(scanTarget.getContext(), scanTarget.getTargetUri())) {
                    SDKLogger.normalLog(TAG, "single scan fail: no permission: " + scanTarget.getTargetUri());
                    ret = SDKResultCode.RET_PERMISSION_DENIED;
                    return ret;
                }
                if (!scanTarget.canOpenFd()) {
                    SDKLogger.normalLog(TAG, "single scan fail: open uri fail: " + scanTarget.getTargetUri());
                    ret = SDKResultCode.RET_PERMISSION_DENIED;
                    return ret;
                }
            } else {
                // TARGET_NONE and any other unknown type are argument errors and are reported
                // through the exception path.
                throw new IllegalArgumentException("Invalid SingleScanElement target");
            }

            SingleScanRunnable scan = new SingleScanRunnable(scanTarget, callback, threadCmd);
            // RET_PENDING from execute means the runnable was queued for the background. Only then
            // is 0 returned; every other runner result is collapsed to -1.
            ret = pendingTaskThread.execute(null, scan, null);

            // 1: 백그라운드 진단이 시작됨
            if (ret == SDKResultCode.RET_PENDING) {
                ret = 0;
                SDKLogger.normalLog(TAG, "scan Single started.");
            } else {
                SDKLogger.normalLog(TAG, "scan Single failed. ret: " + ret);
                ret = -1;
            }
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "scan Single error. " + e.toString());
            done.printThrowable(e);
            done = null;
            AHLOHAClient.sendException(ENGINE_ID.ANTI_VIRUS, 8, e);
            throw e;
        } finally {
            // Early RET_PERMISSION_DENIED returns reach this with done still set, so they are
            // reported as errors. Because the runnable never runs, threadCmd is deleted here.
            if (done != null && ret != 0) {
                AHLOHAClient.sendError(ENGINE_ID.ANTI_VIRUS, 8, ret);
            }
            if (ret != 0) {
                commandManager.deleteCommand(threadCmd);
            }
            commandManager.deleteCommand(cmd);
            if (done != null) {
                done.printDone(ret);
            }
        }
    }

    /**
     * 리스트로 구성된 대상들에 대해 진단을 수행합니다.<br/>
     * URI 대상진단, Path 대상진단 두 가지 방안을 지원합니다. <br/>
     * @param listScanElement  진단대상 파일에 대한 정보를 가진 객체 <br/>
     * @param callback         진단 결과를 받을 콜백 <br/>
     * @return 테스크가 중복되거나 오류가 발생하면 요청한 테스크를 진행하지 않고 음수값이 반환됩니다. <br/>
     * 음수일경우 ErrorCode 참조 <br/>
     * 0 일 경우 parameter 유효하고 성공 <br/>
     * @see #scan(FileScanTarget, ScanListener)<br/>
     */
    public int scan(ListScanElement listScanElement, ScanCallback callback) throws FileNotFoundException {
        // Like the single scan, this uses cmd (33) for the call and a virtual threadCmd (9), here
        // removed by the ScanObserver when the scan ends.
        SDKCommandLog done = new SDKCommandLog(ENGINE_ID.ANTI_VIRUS, false, 9);
        done.printStart();
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(33);
        SDKCommandManager.CommandInfo threadCmd = commandManager.createCommand(9, SDKCommandManager.COMMAND_TYPE.VIRTUAL);
        SDKLogger.normalLog(TAG, "scan List start.");

        int ret = -1;
        try {
            checkEngineState();
            // Rejects a list scan with an exception while the cancel bit (2) is set, so a pending
            // cancel cannot hit a freshly started scan.
            checkTaskPending(2);
            checkSupportedAPILevel();
            if(listScanElement == null) {
                throw new IllegalArgumentException("Invalid SingleScanElement");
            } else if(callback == null) {
                throw new IllegalArgumentException("Invalid SingleScanCallback");
            }

            if(!operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.PUA_SCAN) && listScanElement.getScanLevel() > SCAN_SCOPE.MALWARE_ONLY) {
                throw new UnsupportedOperationException("PUA scan");
            }
            // A non-null list path counts as a path scan and needs SPECIFIED_PATH_SCAN, even when
            // the target type is URI.
            if(!operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.SPECIFIED_PATH_SCAN) && listScanElement.getPath() != null) {
                throw new UnsupportedOperationException("Only installed application scan is supported");
            }
            if(!operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.R_SCAN) && listScanElement.isRScanEnabled()) {
                throw new UnsupportedOperationException("R-Scan");
            }
            if(!operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.CLOUD_SCAN) && listScanElement.getCloudScanType() != CLOUD_SCAN_TYPE.NONE) {
                throw new UnsupportedOperationException("Cloud scan");
            }

            if(listScanElement.getTargetType() == TARGET_TYPE.TARGET_PATH) {
                // Under scoped storage every path-based list scan is refused, not only
                // non-installed targets as in the single scan.
                if(appliedScopedStorage) {
                    SDKLogger.normalLog(TAG, "Scan Fail: Using path on Scoped Storage");
                    ret = SDKResultCode.RET_PERMISSION_DENIED;
                    return ret;
                }
                String checkPath = listScanElement.getPath();
                // A null or empty path skips the existence check and goes on to ScanTask.
                if(!SDKUtils.isEmptyString(checkPath)) {
                    if(!new File(checkPath).exists()) {
                        throw new FileNotFoundException("Cannot found ["+ checkPath + "]");
                    }
                }
            } else if(listScanElement.getTargetType() == TARGET_TYPE.TARGET_URI) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    SDKLogger.normalLog(TAG, "SDK INT : " + android.os.Build.VERSION.SDK_INT);
                    ret = SDKResultCode.RET_PERMISSION_DENIED;
                    return ret;
                }
                // The list is cleared on each URI list scan, so getPermissionDeniedUris reports
                // only this attempt. One denied URI fails the whole scan with
                // RET_PERMISSION_DENIED; a null URI throws instead.
                synchronized (uriPermLock) {
                    permissionDeniedUris.clear();
                    if (listScanElement.getUris() != null) {
                        for (Uri u : listScanElement.getUris()) {
                            if(u == null) {
                                throw new IllegalArgumentException("Set uri is null");
                            }
                            if(!SDKUtils.checkFileUriAccessPermission(listScanElement.getContext(), u)) {
                                SDKLogger.normalLog(TAG, "Scan Fail: uri permission denied: " + u.toString());
                                permissionDeniedUris.add(u);
                            }

                        }
                    }
                    if (permissionDeniedUris.size() > 0) {
                        ret = SDKResultCode.RET_PERMISSION_DENIED;
                        return ret;
                    }
                }
            }

            // ScanTask.start returns false when a list scan is already active, which becomes
            // RET_BUSY below. The observer takes over the cleanup once the task runs.
            boolean started = ScanTask.start(listScanElement, callback, new ScanObserver() {
                SDKCommandManager.CommandInfo commandInfo;

                @Override
                public void onComplete() {
                    commandInfo = commandManager.createCommand(34);
                }

                @Override
                public void done(int ret) {
                    SDKLogger.normalLog(TAG, "scan List done.");
                    if(ret != 0) {
                        AHLOHAClient.sendError(ENGINE_ID.ANTI_VIRUS, 9, ret);
                    }
                    commandManager.deleteCommand(commandInfo);
                    releaseTaskState(1);
                    SDKCommandManager.removeCommand(threadCmd);
                }
            });
            if (!started) {
                ret = SDKResultCode.RET_BUSY;
                SDKLogger.normalLog(TAG, "scan List error, busy.");
                return ret;
            }

            // From Honeycomb on, execute() runs AsyncTasks on a serial executor, so the thread
            // pool executor is chosen to keep the scan from waiting behind unrelated tasks.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ScanTask.getInstance().execute();
            } else {
                ScanTask.getInstance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            ret = 0;
            SDKLogger.normalLog(TAG, "ListScan started.");
            SDKLogger.normalLog(TAG, "ListScan element information: \n" + listScanElement.toString());
            // Bit 1 is set only after the task was handed to an executor; the observer's done()
            // clears it.
            setTaskState(1);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "scan List error. " + e.toString());
            done.printThrowable(e);
            done = null;
            AHLOHAClient.sendException(ENGINE_ID.ANTI_VIRUS, 9, e);
            throw e;
        } finally {
            if(done != null && ret != 0) {
                AHLOHAClient.sendError(ENGINE_ID.ANTI_VIRUS, 9, ret);
            }
            // Any nonzero result means the scan did not start, so the virtual threadCmd has no
            // observer left to remove it.
            if(ret != 0) {
                commandManager.deleteCommand(threadCmd);
                // -3(busy)인 경우 진행 중인 진단의 상태를 유지합니다.
                if(ret != SDKResultCode.RET_BUSY) {
                    releaseTaskState(1);
                }
            }
            commandManager.deleteCommand(cmd);
            if(done != null) {
                done.printDone(ret);
            }
        }
    }

    /**
     * 진행중인 백그라운드 작업의 취소를 요청합니다.<br/>
     * @param observer 취소 결과를 받을 콜백 <br/>
     *
     * @return 음수일경우 ErrorCode 참조 <br/>
     *
     * @see #scan(FileScanTarget, ScanListener) <br/>
     * @see #scan(ListScanElement, ScanCallback) <br/>
     * @see TaskObserver#done(int) TaskObserver.done(int) <br/>
     */
    public int cancel(final TaskObserver observer) {
        // Requests engine cancellation on a fresh runner that waits for the running ScanTask
        // (existing comment below). Bit 2 is set first, so a second cancel gets RET_BUSY and a new
        // list scan is refused until onComplete clears it.
        SDKCommandLog done = new SDKCommandLog(ENGINE_ID.ANTI_VIRUS, false, 10);
        done.printStart();
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(36);
        SDKCommandManager.CommandInfo threadCmd = commandManager.createCommand(10, SDKCommandManager.COMMAND_TYPE.VIRTUAL);
        SDKLogger.normalLog(TAG, "cancel start.");

        int ret = -1;
        try {
            if (observer == null) {
                throw new IllegalArgumentException("Invalid TaskObserver");
            }
            checkEngineState();
            if (!setTaskState(2)) {
                ret = SDKResultCode.RET_BUSY;
                SDKLogger.normalLog(TAG, "cancel error, busy.");
                return ret;
            }

            PendingTaskRunner pendingTaskRunner = new PendingTaskRunner();
            PendingTaskRunner.BackgroundTask bgTask = new PendingTaskRunner.BackgroundTask() {
                @Override
                public int runInBackground() {
                    // Runs on the runner's background thread. Command 37 brackets only the native
                    // cancelScan call, and its return value becomes onComplete's ret.
                    SDKCommandManager.CommandInfo engineCmd = commandManager.createCommand(37);

                    int tempRet = ENGINE_MANAGER.cancelScan();
                    commandManager.deleteCommand(engineCmd);
                    return tempRet;
                }

                @Override
                public void onComplete(int ret) {
                    SDKCommandLog done = new SDKCommandLog(ENGINE_ID.ANTI_VIRUS, true, 10);
                    done.printStart();
                    SDKLogger.normalLog(TAG, "cancel done, ret: " + ret);
                    if(ret != 0) {
                        AHLOHAClient.sendError(ENGINE_ID.ANTI_VIRUS, 10, ret);
                    }
                    commandManager.deleteCommand(threadCmd);
                    releaseTaskState(2);
                    observer.done(ret);
                    done.printDone(ret);
                }
            };

            // 진행 중인 목록 진단이 끝난 뒤 취소 작업을 수행합니다.
            ret = pendingTaskRunner.execute(null, bgTask, ScanTask.getInstance());
            SDKLogger.normalLog(TAG, "cancel started, ret: " + ret);
            setTaskState(2);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "cancel error. " + e.toString());
            done.printThrowable(e);
            done = null;
            AHLOHAClient.sendException(ENGINE_ID.ANTI_VIRUS, 10, e);
            throw e;
        } finally {
            if(done != null && ret != 0) {
                AHLOHAClient.sendError(ENGINE_ID.ANTI_VIRUS, 10, ret);
            }
            // RET_PENDING means onComplete will clean up later. Any other result releases
            // threadCmd now, and the bit too unless RET_BUSY showed another cancel owns it.
            if(ret != SDKResultCode.RET_PENDING) {
                commandManager.deleteCommand(threadCmd);
                if(ret != SDKResultCode.RET_BUSY) {
                    releaseTaskState(2);
                }
            }
            commandManager.deleteCommand(cmd);
            if(done != null) {
                done.printDone(ret);
            }
        }
    }

    /**
     * 전송대기중인 파일목록의 개수를 반환합니다.<br/>
     *
     * @return 전송대기 파일의 개수 <br/>
     */
    public int getReadyFileCountToSend() {
        // Only negative counts are reported as errors; zero and positive values are ordinary
        // results. exceptionSent stops finally from reporting a thrown exception a second time.
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(11);
        SDKLogger.normalLog(TAG, "getReadyFileCountToSend start.");
        int ret = -1;
        boolean exceptionSent = false;
        try {
            checkEngineState();

            ret = ENGINE_MANAGER.getReadyFileCount();
            SDKLogger.normalLog(TAG, "getReadyFileCountToSend ret: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getReadyFileCountToSend error. " + e.toString());
            AHLOHAClient.sendException(ENGINE_ID.ANTI_VIRUS, 11, e);
            exceptionSent = true;
            throw e;
        } finally {
            if(!exceptionSent && ret < 0) {
                AHLOHAClient.sendError(ENGINE_ID.ANTI_VIRUS, 11, ret);
            }
            commandManager.deleteCommand(cmd);
        }
    }

    /**
     * 전달된 파일을 전송대기목록에 넣습니다. <br/>
     * @param info 전송할 파일에 대한 정보가 담겨있는 객체 <br/>
     * @return 음수일경우 ErrorCode 참조 <br/>
     * 0 일 경우 parameter 유효하고 성공 <br/>
     */
    public int setAllowFileSending(ScanInfo info) {
        // Passes info to the engine to add the scanned file to the send list. Any nonzero result
        // is reported unless an exception was already reported.
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(12);
        SDKLogger.normalLog(TAG, "setAllowFileSending start.");
        int ret = -1;
        boolean exceptionSent = false;
        try {
            if (info == null) {
                throw new IllegalArgumentException();
            }
            checkEngineState();

            ret = ENGINE_MANAGER.setAllowFileSending(info);
            SDKLogger.normalLog(TAG, "setAllowFileSending ret: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "setAllowFileSending error. " + e.toString());
            AHLOHAClient.sendException(ENGINE_ID.ANTI_VIRUS, 12, e);
            exceptionSent = true;
            throw e;
        } finally {
            if(!exceptionSent && ret != 0) {
                AHLOHAClient.sendError(ENGINE_ID.ANTI_VIRUS, 12, ret);
            }
            commandManager.deleteCommand(cmd);
        }
    }

    /**
     * 전송대기 파일 목록의 전송을 시작합니다. <br/>
     * @param handler 전송된 파일에 대한 결과를 받을 핸들러 설정
     * @param observer 전송 결과를 받을 콜백 <br/>
     * @return 테스크가 중복되거나 오류가 발생하면 요청한 테스크를 진행하지 않고 음수값이 반환됩니다. <br/>
     * 음수일경우 ErrorCode 참조 <br/>
     * @see #setAllowFileSending(ScanInfo) <br/>
     * @see TaskObserver#done(int)
     */
    public int startSendingFiles(final Handler handler, final TaskObserver observer) {
        // Sets bit 4 so only one sending runs. A new LatchPendingTask is stored in taskSendFiles
        // before the job is queued, so a stopSendingFiles call arriving during the sending can
        // wait on it.
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(39);
        SDKCommandManager.CommandInfo threadCmd = commandManager.createCommand(13, SDKCommandManager.COMMAND_TYPE.VIRTUAL);
        SDKLogger.normalLog(TAG, "startSendingFiles start.");
        int ret = -1;
        boolean exceptionSent = false;
        try {
            if (observer == null) {
                throw new IllegalArgumentException("TaskObserver cannot be null.");
            }
            checkEngineState();

            if (!setTaskState(4)) {
                SDKLogger.normalLog(TAG, "startSendingFiles busy error.");
                ret = SDKResultCode.RET_BUSY;
                return ret;
            }

            taskSendFiles = new LatchPendingTask();
            PendingTaskRunner pendingTaskRunner = new PendingTaskRunner();
            PendingTaskRunner.BackgroundTask bgTask = new PendingTaskRunner.BackgroundTask() {
                @Override
                public int runInBackground() {

                    SDKCommandManager.CommandInfo engineCmd = commandManager.createCommand(40);
                    // The handler is forwarded to the engine with the base context; the engine
                    // uses it to deliver per-file results.
                    int tempRet = ENGINE_MANAGER.sendFiles(getBaseContext(), handler);
                    commandManager.deleteCommand(engineCmd);
                    return tempRet;
                }

                @Override
                public void onComplete(int ret) {
                    SDKLogger.normalLog(TAG, "startSendingFiles done, ret: " + ret);
                    // The latch is counted down before the field is cleared, which releases a stop
                    // request queued on it. Only then are threadCmd, bit 4 and the observer
                    // handled.
                    taskSendFiles.getLock().countDown();
                    taskSendFiles = null;
                    commandManager.deleteCommand(threadCmd);
                    releaseTaskState(4);
                    observer.done(ret);
                }
            };
            ret = pendingTaskRunner.execute(null, bgTask, null);
            SDKLogger.normalLog(TAG, "startSendingFiles started, ret: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "startSendingFiles error. " + e.toString());
            AHLOHAClient.sendException(ENGINE_ID.ANTI_VIRUS, 13, e);
            exceptionSent = true;
            throw e;
        } finally {
            // Unlike cancel, any non-pending result is reported here, including RET_BUSY.
            if(!exceptionSent && ret != SDKResultCode.RET_PENDING) {
                AHLOHAClient.sendError(ENGINE_ID.ANTI_VIRUS, 13, ret);
            }
            if(ret != SDKResultCode.RET_PENDING) {
                commandManager.deleteCommand(threadCmd);
                if(ret != SDKResultCode.RET_BUSY) {
                    releaseTaskState(4);
                }
            }
            commandManager.deleteCommand(cmd);
        }
    }

    /**
     * 전송중인 파일의 전송을 중단하도록 요청합니다 <br/>
     * @param observer 전송 결과를 받을 콜백 <br/>
     *
     * @return 테스크가 중복되거나 오류가 발생하면 요청한 테스크를 진행하지 않고 음수값이 반환됩니다. <br/>
     * 음수일경우 ErrorCode 참조 <br/>
     *
     * @see #startSendingFiles(Handler, TaskObserver) startSendingFiles <br/>
     * @see TaskObserver#done(int)
     */
    public int stopSendingFiles(final TaskObserver observer) {
        // Follows the same bit protocol as startSendingFiles with bit 8 and commands 42/14. A
        // second stop while one is pending returns RET_BUSY.
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(42);
        SDKCommandManager.CommandInfo threadCmd = commandManager.createCommand(14, SDKCommandManager.COMMAND_TYPE.VIRTUAL);
        SDKLogger.normalLog(TAG, "stopSendingFiles start.");
        int ret = -1;
        boolean exceptionSent = false;
        try {
            if (observer == null) {
                throw new IllegalArgumentException("TaskObserver cannot be null.");
            }
            checkEngineState();

            if (!setTaskState(8)) {
                SDKLogger.normalLog(TAG, "stopSendingFiles busy error.");
                ret = SDKResultCode.RET_BUSY;
                return ret;
            }

            PendingTaskRunner pendingTaskRunner = new PendingTaskRunner();
            PendingTaskRunner.BackgroundTask bgTask = new PendingTaskRunner.BackgroundTask() {
                @Override
                public int runInBackground() {
                    SDKCommandManager.CommandInfo engineCmd = commandManager.createCommand(43);
                    int tempRet = ENGINE_MANAGER.stopSendingFiles();
                    commandManager.deleteCommand(engineCmd);
                    return tempRet;
                }

                @Override
                public void onComplete(int ret) {
                    SDKLogger.normalLog(TAG, "stopSendingFiles done, ret: " + ret);
                    if(ret != 0) {
                        AHLOHAClient.sendError(ENGINE_ID.ANTI_VIRUS, 14, ret);
                    }
                    commandManager.deleteCommand(threadCmd);
                    releaseTaskState(8);
                    observer.done(ret);
                }
            };

            // 진행 중인 파일 전송이 끝난 뒤 중단 작업을 수행합니다.
            ret = pendingTaskRunner.execute(null, bgTask, taskSendFiles);
            SDKLogger.normalLog(TAG, "stopSendingFiles started, ret: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "stopSendingFiles error. " + e.toString());
            AHLOHAClient.sendException(ENGINE_ID.ANTI_VIRUS, 14, e);
            exceptionSent = true;
            throw e;
        } finally {
            if(!exceptionSent && ret != SDKResultCode.RET_PENDING) {
                AHLOHAClient.sendError(ENGINE_ID.ANTI_VIRUS, 14, ret);
            }
            if(ret != SDKResultCode.RET_PENDING) {
                commandManager.deleteCommand(threadCmd);
                if(ret != SDKResultCode.RET_BUSY) {
                    releaseTaskState(8);
                }
            }
            commandManager.deleteCommand(cmd);
        }
    }

    /**
     * 권한이 없는 URI 를 반환합니다.
     *
     * @return 권한이 없는 URI <br/>
     * 대상 URI 들에 권한이 모두 있을 경우 빈 배열 반환 <br/>
     *
     * @see #scan(ListScanElement, ScanCallback)
     */
    public Uri[] getPermissionDeniedUris() {
        // Returns an array copy, taken under the lock. It reflects the last list scan that reached
        // the URI permission check, and is empty when that scan had no denied URIs or, below Q,
        // where the list is never created.
        synchronized(uriPermLock) {
            return permissionDeniedUris == null ? new Uri[0] : permissionDeniedUris.toArray(new Uri[0]);
        }
    }

    /**
     * 진단 엔진을 로드합니다.<br/>
     * 결과 수신은 동기적으로 처리 됩니다.<br/>
     */
    @Override
    protected int load() throws EngineException {
        // prevState starts from the default so the catch block can revert even if the failure
        // happens before the current state is captured.
        int prevState = getDefaultState();
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(1);
        SDKLogger.normalLog(TAG, "load start.");

        int ret = -1;
        try {
            // Returns 0 without touching the engine when it is already runnable, so repeated load
            // calls have no effect.
            if(isRunnable()) {
                ret = 0;
                SDKLogger.normalLog(TAG, "load already done.");
                return ret;
            }

            if(!isLoadable()) {
                throw new IllegalStateException("AntiVirus is not loadable.");
            }

            prevState = getState();
            setState(STATE.STATE_LOADING);
            ret = ENGINE_MANAGER.loadEngine(ENGINE_PATH);
            // A negative load clears both statics through destroy and restores the previous state.
            // RET_PATCH_REQUIRED becomes EngineException, which setContext catches; every other
            // negative code becomes RET_LOAD_FAILED.
            if (ret < 0) {
                destroy();
                revertState(prevState);
                if (ret == SDKResultCode.RET_PATCH_REQUIRED) {
                    throw new EngineException("AntiVirus Engine Patch required.");
                }
                ret = SDKResultCode.RET_LOAD_FAILED;
            } else {
                // The state must be LOADED before setEngineInfo, because setEngineInfo calls
                // checkEngineState, which throws unless the engine is loaded.
                setState(STATE.STATE_LOADED);
                ret = 0;
                setEngineInfo();
            }

            SDKLogger.normalLog(TAG, "load done. result: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "load error. " + e.toString());
            revertState(prevState);
            throw e;
        } finally {
            commandManager.deleteCommand(cmd);
        }
    }

    /**
     * 엔진을 메모리에서 언로드 합니다.<br/>
     * 결과 수신은 동기적으로 처리 됩니다.<br/>
     */
    @Override
    protected int unload() {
        // Unloading runs in order: short-circuit checks, mark UNLOADING, stop any scan and
        // sending, release storage access on Q and later, then unload the native engine. That way
        // background work stops before the library goes away.
        int prevState = getDefaultState();
        SDKCommandLog done = new SDKCommandLog(ENGINE_ID.ANTI_VIRUS, false, 2);
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(2);
        SDKLogger.normalLog(TAG, "unload start.");

        int ret = -1;
        try {
            // When already unloaded, the state is still set to UNLOADED and the singleton cleared,
            // so a later setContext builds a new instance.
            if(isAlreadyUnloaded()) {
                ret = 0;
                setState(STATE.STATE_UNLOADED);
                ANTIVIRUS_CONTEXT = null;
                SDKLogger.normalLog(TAG, "unload already done.");
                return ret;
            }
            if(hasState(STATE.STATE_UNLOADING)) {
                ret = SDKResultCode.RET_BUSY;
                SDKLogger.normalLog(TAG, "unload busy error.");
                return ret;
            }
            prevState = getState();
            setState(STATE.STATE_UNLOADING);
            // Return codes of cancelScan and stopSendingFiles are ignored, so unloading goes ahead
            // even when nothing was running.
            ENGINE_MANAGER.cancelScan();
            ENGINE_MANAGER.stopSendingFiles();

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                StorageAccessManager manager = StorageAccessManager.getInstance();
                if(manager != null) {
                    manager.release();
                }
            }

            ret = ENGINE_MANAGER.unloadEngine();
            // A failed unload restores the earlier state and keeps ENGINE_MANAGER; only a
            // successful one calls destroy and sets UNLOADED.
            if(ret < 0) {
                revertState(prevState);
                ret = SDKResultCode.RET_UNLOAD_FAILED;
            } else {
                destroy();
                setState(STATE.STATE_UNLOADED);
                ret = 0;
            }
            SDKLogger.normalLog(TAG, "unload done. result: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "unload error. " + e.toString());
            done.printThrowable(e);
            done = null;
            revertState(prevState);
            throw e;
        } finally {
            commandManager.deleteCommand(cmd);
            if(done != null) {
                done.printDone(ret);
            }
        }
    }

    @Override
    protected String getCommandHistoryPath() {
        // Instance form of the static helper, resolved against the base context.
        return getCommandHistoryPath(getBaseContext());
    }

    @Override
    protected String getCommandHistoryNativePath() {
        return getCommandHistoryNativePath(getBaseContext());
    }

    /**
     * 보고에서 제외할 디렉토리의 목록
     */
    static String[] getExclusionsFromReports() {
        // Returns the static array itself on every call, not a copy.
        return REPORT_EXCLUSION_DIRS;
    }

    static String[] getExclusionFilesFromReports() {
        return REPORT_EXCLUSION_FILES;
    }

    /**
     * For a command log directory L this yields L/av; the native variant below yields L/avn.
     */
    static String getCommandHistoryPath(Context context) {
        return SDKContext.getCommnandLogDirectory(context)
                + File.separator + MODULE_DIR;
    }

    static String getCommandHistoryNativePath(Context context) {
        return SDKContext.getCommnandLogDirectory(context)
                + File.separator + NATIVE_MODULE_DIR;
    }

    /**
     * Debug log subdirectory L/av. createFileHashInfo lists the files in it.
     */
    static String getDebugLogPath(Context context) {
        return SDKContext.getDebugLogDirectory(context)
                + File.separator + MODULE_DIR;
    }

    @Override
    protected void setEngineInfo() {
        // The engine fills the TreeMap, so entries are ordered by key. The registry stores it
        // together with mmsvManager's latest build counter.
        TreeMap<String, String> engineInfo = new TreeMap<String, String>();
        SDKCommandManager.CommandInfo cmd = commandManager.createCommand(21);
        SDKLogger.normalLog(TAG, "setEngineInfo start.");
        try {
            checkEngineState();
            int ret = ENGINE_MANAGER.readEngineInfo(engineInfo);
            // A negative read only logs and returns, leaving the registry unchanged, so the
            // version getters keep any earlier values.
            if (ret < 0) {
                SDKLogger.normalLog(TAG, "setEngineInfo error, result: " + ret);
                return;
            }
            EngineRegistry.setEngineVersions(ENGINE_ID.ANTI_VIRUS, engineInfo, mmsvManager.getLatestBuildCounter(0));
            SDKLogger.normalLog(TAG, "setEngineInfo done.");
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "setEngineInfo error. " + e.toString());
            throw e;
        } finally {
            commandManager.deleteCommand(cmd);
        }
    }

    /**
     * Runs the two report steps independently: a failed rule-hash write does not skip the
     * file-hash step, and both failures are only logged.
     */
    static void writeAdditionalReports(Context context) {
        // 엔진별로 로그를 커스터마이징 합니다.
        int ret = writeRuleHash(context);
        if (ret != 0) {
            SDKLogger.normalLog(TAG, "Cannot write rule signature hash.");
            android.util.Log.w(TAG, "Cannot write hash of rule signature. " + ret);
        }

        ret = createFileHashInfo(context);
        if (ret != 0) {
            SDKLogger.normalLog(TAG, "Cannot create file hash.");
            android.util.Log.w(TAG, "Cannot create file hash. " + ret);
        }
    }

    /**
     * 엔진 로그레벨 설정
     */
    protected int setDebugOption() {
        // Delegates to the static wrapper, so it needs a constructed instance whose wrapper has
        // not been cleared by destroy.
        return ENGINE_MANAGER.setDebugOption();
    }


    /**
     * Clears both statics but leaves the SDKContext state alone; callers such as load and unload
     * set the state themselves.
     */
    void destroy() {
        ANTIVIRUS_CONTEXT = null;
        ENGINE_MANAGER = null;
    }

    private static String getScanResultLogPath(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        // For a normal log directory N this builds N/av/malware.log.
        StringBuilder builder = new StringBuilder();
        builder.append(getNormalLogDirectory(context))
                .append(File.separator)
                .append(MODULE_DIR)
                .append(File.separator)
                .append(FILE_RESULT_LOG);
        return builder.toString();
    }

    private void checkEngineState() {
        // Two separate failures: no instance at all, or an instance that is locked or not loaded.
        // The second message prints the state in hex, for example 0x20 as "20".
        if(ANTIVIRUS_CONTEXT == null) {
            throw new IllegalStateException("AntiVirus was not initialized.");
        }
        if(isLocked() || !isLoaded()) {
            throw new IllegalStateException("AntiVirus Context is not runnable. state: " + Integer.toHexString(getState()));
        }
    }

    private void checkTaskPending(int taskTypes) {
        // Throws only when every bit in taskTypes is set; the list scan passes 2 to refuse
        // starting during a cancel.
        if(hasTaskState(taskTypes)) {
            throw new IllegalStateException("AntiVirus Context is not scannable. state: " + Integer.toHexString(getState()));
        }
    }

    private synchronized boolean hasTaskState(int taskTypes) {
        // Requires all requested bits. With state 1, a mask of 3 gives false and a mask of 1 gives
        // true.
        return (this.state & taskTypes) == taskTypes;
    }

    private synchronized boolean setTaskState(int taskTypes) {
        synchronized (this) {
            // The test and the set happen under one monitor, so two threads cannot both claim the
            // same job. With state 1, setting 4 makes it 5 and returns true; setting 4 again
            // returns false.
            if(hasTaskState(taskTypes)) {
                return false;
            }
            this.state |= taskTypes;
            return true;
        }
    }

    private synchronized void releaseTaskState(int taskTypes) {
        // Clears only the given bits: with state 5, releasing 4 leaves 1, so other running jobs
        // keep their bits.
        this.state &= ~taskTypes;
    }

    private static int writeRuleHash(Context context) {
        try {
            // The first log write doubles as a probe. If it fails, every later line goes straight
            // to all.log through instantLog, and res is replaced by that write's result.
            int res = SDKLogger.normalLog(TAG, "Write v3d rule file information.");
            // 일반 로그 기록에 실패하면 all.log에 직접 기록합니다.
            boolean alog = false;

            if(res != 0) {
                alog = true;
                res = SDKLogger.instantLog(getNormalLogDirectory(context) + "all.log",
                        TAG, "Write v3d rule file information.", true);
                // all.log is appended directly to the normal log directory, so that directory
                // string must end with a separator.
                if (res != 0) {
                    Log.w(TAG, "Cannot write log by (" + res + ").");
                }
            }

            for(String fileName : REPORT_EXCLUSION_FILES) {
                // Joined without a separator, so the working directory path must end with one.
                String path = getWorkingDirectory(context) + fileName;
                String message;
                int logRes;
                File file = new File(path);
                if (file.exists()) {
                    // The date uses the device's default locale with a zone offset, while the
                    // message uses Locale.US, giving lines such as [path:P][D][SHA256:H].
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",
                            Locale.getDefault());
                    String hash = DigestUtils.getFileSHA256(path);
                    String modifiedDate = formatter.format(new Date(new File(path).lastModified()));
                    message = String.format(Locale.US, "[path:%s][%s][SHA256:%s]", path,
                            modifiedDate, hash);
                    if(alog) {
                        logRes = SDKLogger.instantLog(getNormalLogDirectory(context) + "all.log", TAG, message, true);
                    } else {
                        logRes = SDKLogger.normalLog(TAG, message);
                    }
                    // 기록에 실패한 경우에만 반환값을 갱신합니다.
                    if (logRes != 0) {
                        android.util.Log.w(TAG, "Cannot write hash of " + fileName + " " + modifiedDate + " by (" + logRes + ").");
                        res = logRes;
                    }
                } else {
                    // Missing rule files are logged as "No <name>" rather than skipped, so the
                    // report still accounts for all three files.
                    message = "No " + fileName;
                    if(alog) {
                        logRes = SDKLogger.instantLog(getNormalLogDirectory(context) + "all.log", TAG, message, true);
                    } else {
                        logRes = SDKLogger.normalLog(TAG, message);
                    }
                    if (logRes != 0) {
                        android.util.Log.w(TAG, "Cannot write no " + fileName + " message by (" + logRes + ").");
                        res = logRes;
                    }
                }
            }
            // Returns 0 when every write succeeded. Otherwise it returns the code of the last
            // failed write, or the probe's failure if nothing later failed. Any exception yields
            // -1.
            return res;
        } catch(Throwable t) {
            t.printStackTrace();
            return -1;
        }
    }

    private static int createFileHashInfo(Context context) {
        File resultFile = new File(getDebugLogPath(context));

        // listFiles returns null when the debug directory is missing or unreadable, so both null
        // and empty count as nothing to report and return 0.
        File[] files = resultFile.listFiles();

        if(files == null || files.length == 0) {
            return 0;
        }

        BufferedReader src = null;
        BufferedWriter dest = null;

        try {
            // FileWriter without append truncates hash.log, so each call rewrites the report from
            // scratch.
            dest = new BufferedWriter(new FileWriter(SDKContext.getDebugLogDirectory(context) + File.separator + FILE_HASH_LOG));

            for(File file : files) {
                // Empty files are skipped, because their first line, read below as a path, would
                // be null.
                if(file.length() == 0) {
                    continue;
                }
                src = new BufferedReader(new FileReader(file));
                // Only the first line of each debug file is read, as the path of a scanned file.
                // The debug file's name is written as the tid field.
                String path = src.readLine();
                String data = String.format(Locale.US,"[tid:%s][path:%s][SHA256:%s]", file.getName(), path, DigestUtils.getFileSHA256(path));
                dest.write(data);
                dest.newLine();
                // Flushing after each line keeps finished entries on disk even if a later file
                // throws and the method returns -1.
                dest.flush();
                src.close();
            }
        } catch(Throwable t) {
            t.printStackTrace();

            return -1;
        } finally {
            // Also closes a reader left open when an exception interrupts the loop; close errors
            // are ignored so dest still gets closed.
            if(src != null) {
                try {
                    src.close();
                }catch (Throwable e) {
                }
            }
            if(dest != null) {
                try {
                    dest.close();
                }catch (Throwable e) {
                }
            }
        }

        return 0;
    }

    @Override
    protected String getModuleName() {
        // Uses the same TAG as the log calls, so the module name here is "AV".
        return TAG;
    }

    /**
     * Single-file scan job run by pendingTaskThread. It is static, so it reaches the engine
     * through the static fields, which it rechecks at run time. scanResult is created per job for
     * the engine to fill.
     */
    private static class SingleScanRunnable implements PendingTaskRunner.BackgroundTask {
        FileScanTarget element;
        ScanListener callback;
        SDKCommandManager.CommandInfo commandInfo;
        MalwareDetail scanResult;

        SingleScanRunnable(FileScanTarget element, ScanListener callback, SDKCommandManager.CommandInfo cmd) {
            this.element = element;
            this.callback = callback;
            this.commandInfo = cmd;
            this.scanResult = new MalwareDetail();
        }

        @Override
        public int runInBackground() {
            // Command 31 is written to the history path derived from the target's context, because
            // this static class has no commandManager of its own.
            SDKCommandManager.CommandInfo engineCmd = SDKCommandManager.createCommand(31, AntiVirus.getCommandHistoryPath(element.getContext()));

            SDKLogger.normalLog(TAG, "SingleScanRunnable start. ");
            try {
                // The singleton may have been cleared between queueing and running, for example by
                // unload. The -1 returned here goes to onComplete, which reports it to the
                // callback.
                if(ANTIVIRUS_CONTEXT == null) {
                    android.util.Log.w(TAG, "AntiVirus cannot be referenced.");
                    SDKLogger.normalLog(TAG, "SingleScanRunnable error, AntiVirus cannot be referenced.");
                    return -1;
                }

                if(callback == null) {
                    android.util.Log.w(TAG, "SingleScanCallback cannot be referenced.");
                    SDKLogger.normalLog(TAG, "SingleScanRunnable error, SingleScanCallback cannot be referenced.");
                    return -1;
                }

                SDKLogger.normalLog(TAG, "SingleScanRunnable element information: \n" + element.toString());

                // The engine returns the result code and fills scanResult as a side effect;
                // onComplete reads both.
                return ENGINE_MANAGER.scan(element, scanResult);
            } finally {
                SDKCommandManager.removeCommand(engineCmd);
            }
        }

        @Override
        public void onComplete(int res) {
            SDKCommandLog start = new SDKCommandLog(ENGINE_ID.ANTI_VIRUS, true, 8);
            start.printStart();

            SDKLogger.normalLog(TAG, "SingleScanRunnable done, result : " + res);
            SDKCommandManager.removeCommand(commandInfo);
            if(res < 0) {
                // -100은 결과 기록과 오류 보고에서 제외합니다.
                if (res != SDKResultCode.RET_CANCEL) {
                    ScanResultLogger.getInstance().logFileScanResult(res, element, null);
                    AHLOHAClient.sendError(ENGINE_ID.ANTI_VIRUS, 8, res);
                }
                callback.onScanDone(res, element);
                start.printDone(res);
                return;
            }

            MalwareDetail result = scanResult;

            // An empty signature name means nothing was detected, so onMalwareFound is called with
            // a null detail. The callback therefore also runs for clean files.
            if(SDKUtils.isEmptyString(result.getSignatureName())) {
                result = null;
            }

            ScanResultLogger.getInstance().logFileScanResult(res, element, result);
            callback.onMalwareFound(res, element, result);
            start.printDone(res);
        }

    }
}
