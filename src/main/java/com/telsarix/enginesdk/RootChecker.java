/*
 * Wraps a detection engine as a process-wide singleton. setContext builds the instance, which
 * extracts the engine library and rule file, checks their integrity and loads the engine through
 * EngineManagerWrapper. Almost every public call first checks the engine state and brackets its
 * work with command records that are created and then deleted, reporting exceptions and non-zero
 * results to AHLOHAClient. Detection runs on PendingTaskRunner background tasks: CheckerRunnable
 * for a one-time check, and RepeatRunnable, which reposts itself on the main looper until stopped.
 * The server tamper exchange must be called in order, getClientInitData, getVerifyData,
 * getVerifyResult, and mServerTamperState enforces that order; AuthRunnable issues and verifies
 * auth tokens in the background.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telsarix.enginesdk.SDKManager.ENGINE_ID;
import com.telsarix.enginesdk.exception.EngineException;
import com.telsarix.enginesdk.rootcheck.CheckHandle;
import com.telsarix.enginesdk.rootcheck.EngineManagerWrapper;
import com.telsarix.enginesdk.rootcheck.RootCheckCallback;
import com.telsarix.enginesdk.rootcheck.RootCheckElement;
import com.telsarix.enginesdk.rootcheck.RootCheckInfo;
import com.telsarix.enginesdk.rootcheck.RootCheckRegistry;
import com.telsarix.enginesdk.rootcheck.TamperDetectionCallback;
import com.telsarix.enginesdk.rootcheck.TamperDetectionElement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

/**
 RootChecker는 Java 및 JNI를 통해 RootChecker 엔진을 호출하는 역할을 합니다.
 */
public class RootChecker extends SDKContext {
	/**
	 * Used as the log tag and also returned by getModuleName.
	 */
	private static final String TAG = "RC";

	public static final String DEFAULT_SCOPE_PROP = "default-scope";
	public static final String DETECT_SELF_DEBUGGER_PROP = "detect-selfdebugger";

	/**
	 * Subdirectory name appended to the command-log and debug-log directories by the static path
	 * helpers at the end of the class.
	 */
	static final String MODULE_DIR = "rc";
	/**
	 * Subdirectory used only for the native command history path.
	 */
	static final String NATIVE_MODULE_DIR = "rcn";
	/**
	 * Combined with 0x10 in load() for the check that runs right after the engine loads.
	 */
	protected static final int OPTION_INIT = 0x10000000;


	/**
	 * Name the engine library is extracted under; ENGINE_PATH and the version map key in
	 * getEngineVersion both use it.
	 */
	static final String LIB_NAME = "librcengine.so";
	static final String RULE_FILE2_NAME = "rootchecker2.rcd";
	/**
	 * "librcengine.so" with ".so" removed, giving "librcengine"; the constructor uses it as the
	 * packed source path of the library.
	 */
	static final String PACKED_LIB_NAME = LIB_NAME.replace(".so", "");

	/**
	 * Returned as-is by getExclusionsFromReports; it has no entries.
	 */
	static final String[] REPORT_EXCLUSION_DIRS = {};


	/**
	 * Bits kept below the public options; REASON reuses them so a detection reason can be tested
	 * against the same values.
	 */
	static final int OPTION_FILTER_OS 		= 0x00001000;
	static final int OPTION_FILTER_PROPERTY	= 0x00002000;
	static final int OPTION_SYM_LINK		= 0x00000400;
	static final int OPTION_FUNCTION		= 0x00000800;
	static final int OPTION_MEMORY_MAP		= 0x00000200;

	/**
	 * Each public option is a single bit, so options are combined with | and tested with &.
	 */
	public static final int OPTION_NONE			= 0x00000000;
	public static final int OPTION_FILE			= 0x00000001;
	public static final int OPTION_SYSTEM		= 0x00000002;
	public static final int OPTION_PROCESS		= 0x00000004;
	public static final int OPTION_APPLICATION	= 0x00000008;
	public static final int OPTION_CALLSTACK	= 0x00000010;
	public static final int OPTION_PROPERTY		= 0x00000020;
	public static final int OPTION_MOUNT		= 0x00000040;
	public static final int OPTION_VM			= 0x00000080;
	public static final int OPTION_DEBUGGER		= 0x00000100;
	public static final int OPTION_ROOTING		= 0x00004000;
	public static final int OPTION_HOOKING		= 0x00008000;
	public static final int OPTION_REMOTE		= 0x00010000;

	/** 반복적으로 루팅 여부를 체크할 때 허용하는 SDK 최소값. 초 단위입니다. */
	public static final int INTERVAL_MIN = 5;
	/** 반복적으로 루팅 여부를 체크할 때 허용하는 SDK 최대값. 초 단위입니다. */
	public static final int INTERVAL_MAX = 600;

	/**
	 * RootCheck 사용 시 검사하고자 하는 범위를 설정할 수 있습니다.
	 * RootCheckElement에 설정하여 전달할 경우 적용됩니다.<br/>
	 * @see RootCheckElement
	 */
	public static class CHECK_SCOPE {
		/**
		 * 권고되는 기본 Scope 값입니다. (루팅, 훅킹)
		 */
		public static final int DEFAULT			= 0x00000007;
		/** 루팅 관련 옵션 모음입니다. */
		public static final int ROOTING 		= 0x00000001;
		/** HOOKING 관련 옵션 모음입니다. (훅킹 룰, 확장 룰) */
		public static final int HOOKING 		= 0x00000006;

		/** 디버거 관련 옵션 모음입니다. */
		public static final int DEBUGGER 		= 0x00000010;
		/** Virtual Machine 관련 옵션 모음입니다. */
		public static final int VM 				= 0x00000008;

		/** Remote Monitoring 관련 옵션 모음입니다. */
		public static final int REMOTE 			= 0x00000020;

		/**
		 * HOOKING (0x6) is exactly HOOKING_RULE | HOOKING_EXPANSION (0x2 | 0x4), and DEFAULT (0x7)
		 * is ROOTING | HOOKING, so removing HOOKING from a scope clears both sub-bits.
		 */
		protected static final int HOOKING_RULE = 0x00000002;
		protected static final int HOOKING_EXPANSION = 0x00000004;
	}

	/**
	 * 유효한 검사 범위 값입니다.
	 * @see CHECK_SCOPE
	 */
	public @interface CheckScope {
	}

	/**
	 * 엔진에서 탐지한 유형 값입니다.
	 */
	public static class DETECTED_TYPE {
		/** Rooting이 탐지된 경우 */
		public static final int DETECTED_ROOTING = 0x0001;
		/** Hooking Framework이 탐지된 경우 */
		public static final int DETECTED_HOOKING = 0x0002;
		/** Virtual Machine이 탐지된 경우 */
		public static final int DETECTED_VM = 0x0004;
		/** Debugger가 탐지된 경우 */
		public static final int DETECTED_DEBUGGER = 0x0008;
		/** Remote Monitoring이 탐지된 경우 */
		public static final int DETECTED_REMOTE = 0x0010;
	}

	/**
	 * The singleton. It is volatile because setContext reads it outside the lock in double-checked
	 * locking. setContext assigns it; destroy, unload and failed loads set it back to null.
	 */
	private static volatile RootChecker ROOTCHECKER_CONTEXT;
	/**
	 * Replaced each time the constructor runs and cleared by destroy, so every engine call goes
	 * through whichever wrapper the current instance created.
	 */
	private static volatile EngineManagerWrapper ENGINE_MANAGER = null;
	/**
	 * 60,000 ms. A repeating check that runs again within this window drops the rooting, hooking,
	 * VM and debugger scopes for that run.
	 */
	private static final int ROOTING_CHECK_MIN_INTERVAL = 60000;
	/**
	 * 10,000 ms. If one engine check has not returned by then, a RET_OPERATION_DELAYED error is
	 * reported; the check itself is not stopped.
	 */
	private static final int RC_RUNNABLE_TIMEOUT = 10000;

	/**
	 * The repeating check currently running, if any. startCheck replaces it only after stopping
	 * the old one, and stopCheck clears it.
	 */
	private RepeatRunnable repeatRunnable = null;

	/**
	 * Its flags decide whether remote detection and the tamper-detection (TDS) calls are allowed.
	 */
	private static SDKOperationManager operationManager = SDKOperationManager.getInstance();

	// 0: 비어 있음, 1: 클라이언트 데이터 초기화됨, 2: 서버 검증됨
	private int mServerTamperState = 0;

	/**
	 * LOCAL_WORKING_DIR + LIB_NAME, set once in the constructor and passed to the engine load.
	 */
	private final String ENGINE_PATH;
	/**
	 * Runs the first pass of each check started by startCheck; a RepeatRunnable runs its later
	 * passes on its own runner.
	 */
	private PendingTaskRunner pendingTaskThread;
	private SDKCommandManager commandManager;

	private MMSVManager mmsvManager;
	private TDSManager tdsManager;

	@Override
	public String toString() {
		return RootChecker.class.getSimpleName();
	}

	/**
	 * Stays in STATE_INITIALIZING until every helper is built. The file map pairs each packed path
	 * with the name to extract it under: commonPath + arch + separator + "librcengine" becomes
	 * LIB_NAME, and the rule file entry maps to null. If initialize throws, the state never
	 * reaches STATE_INITIALIZED.
	 */
	private RootChecker(Context baseContext) throws IOException, JSONException {
		super(baseContext);
		setState(STATE.STATE_INITIALIZING);
		{
			String arch = EngineManagerWrapper.getArch();
			String commonPath = "telsarix/engine/" + File.separator;

			HashMap<String, String> fileMap = new HashMap<>();
			fileMap.put( commonPath+arch+File.separator + PACKED_LIB_NAME, LIB_NAME);
			fileMap.put( commonPath+RULE_FILE2_NAME, null);
			initialize(fileMap);
		}

		ENGINE_MANAGER = new EngineManagerWrapper(this);
		ENGINE_PATH = LOCAL_WORKING_DIR + LIB_NAME;
		pendingTaskThread = new PendingTaskRunner();
		commandManager = new SDKCommandManager(this);
		mmsvManager = MMSVManager.getInstance();
		tdsManager = TDSManager.getInstance();// TamperDetectionServer Interface

		setState(STATE.STATE_INITIALIZED);
	}

	/**
	 * Creates and loads the singleton once, using double-checked locking on the class. A failed
	 * integrity check, a negative load() result or any thrown error leaves ROOTCHECKER_CONTEXT
	 * null, so a later call can try again. The startup command record is removed in every outcome.
	 */
	static void setContext(Context baseContext) throws SDKVerify.IntegrityException, EngineException, IOException, InstantiationException, JSONException {
		if (ROOTCHECKER_CONTEXT == null) {
			synchronized (RootChecker.class) {
				if (ROOTCHECKER_CONTEXT == null) {
					SDKCommandManager.CommandInfo cmd = SDKCommandManager.createCommand(0, RootChecker.getCommandHistoryPath(baseContext));
					try {
						ROOTCHECKER_CONTEXT = new RootChecker(baseContext);
						//무결성 검사 파일을 파라미터로 넣어 호출합니다.
						if (new SDKVerify().verifyFiles(SDKVerify.GET_RC_ENGINE_FILES) == false)
							{ 
							// Clears both statics before throwing; the catch below then clears
							// ROOTCHECKER_CONTEXT again and rethrows the IntegrityException.
							getInstance().destroy();
							throw new SDKVerify.IntegrityException("rcengine/rootchecker.rcd integrity check has failed"); 
						}
						// load() calls destroy() itself on an engine failure; clearing here as
						// well covers a negative result whatever path produced it.
						if (ROOTCHECKER_CONTEXT.load() < 0) {
							ROOTCHECKER_CONTEXT = null;
							throw new InstantiationException("Failed to load RootChecker.");
						}
					} catch (Throwable t) {
						// A load that throws is cleared as well.
						ROOTCHECKER_CONTEXT = null;
						throw t;
					} finally {
						SDKCommandManager.removeCommand(cmd);
					}
				}
			}
		}
	}

	/**
	 * Null before setContext succeeds and after destroy or unload, so callers must check for null.
	 */
	static RootChecker getInstance() {
		return ROOTCHECKER_CONTEXT;
	}


	/**
	 * Returns 0 at once if already runnable. Otherwise it moves to STATE_LOADING, loads the engine
	 * from ENGINE_PATH with the app's APK path, and on success registers version info and runs one
	 * synchronous check. A negative engine result calls destroy(), restores the earlier state, and
	 * either throws EngineException for RET_PATCH_REQUIRED or returns RET_LOAD_FAILED. Any
	 * exception restores the state and is rethrown.
	 */
	@Override
	protected int load() throws EngineException {
		// Starts as the default state, so an exception thrown before the real state is read still
		// reverts to a defined value.
		int originalState = getDefaultState();
		int engineRet = 0;
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(1);
		SDKLogger.normalLog(TAG,"load start.");
		SDKCommandLog log = null;

		try {
			if (ROOTCHECKER_CONTEXT == null) {
				throw new IllegalStateException("RootChecker Context was not initialized.");
			} else if (isRunnable() == true) {
				engineRet = 0;
				SDKLogger.normalLog(TAG,"already loaded.");
				return engineRet;
			} else if (isLoadable() == false) {
				throw new IllegalStateException("RootChecker is not loadable.");
			}

			originalState = getState();
			setState(STATE.STATE_LOADING);

			engineRet = ENGINE_MANAGER.load(ENGINE_PATH, getBaseContext().getPackageCodePath());

			if (engineRet < 0) {
					destroy();
					revertState(originalState);

				if (engineRet == SDKResultCode.RET_PATCH_REQUIRED)
					throw new EngineException("RootChecker Engine Patch required.");
				else
					engineRet = SDKResultCode.RET_LOAD_FAILED;
			} else {
				setState(STATE.STATE_LOADED);

				// The state is set to LOADED first because setEngineInfo and startCheckSync both
				// run checkEngineState.
				setEngineInfo();
				engineRet = 0;

				log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, false, 14);
				log.printStart();

				RootCheckElement re = new RootCheckElement.RootCheckElementBuilder(getBaseContext()).addFlags(OPTION_INIT|0x10).build();
				RootCheckInfo ri = new RootCheckInfo();
				// The result of this initial check is only logged and written to the command log;
				// load() still returns 0.
				int result = ROOTCHECKER_CONTEXT.startCheckSync(re, ri);
				SDKLogger.normalLog(TAG,"hooking result check, result: " + result + " ruleID = " + ri.getVersion());

				log.printDone(result);
			}

			SDKLogger.normalLog(TAG,"load done, result: " + engineRet);
			return engineRet;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG,"load error. " + t.toString());
			if(log != null) log.printThrowable(t);
			revertState(originalState);
			throw t;
		} finally {
			commandManager.deleteCommand(cmd);

		}
	}

	/**
	 * Cancels TDS work first. If the engine is already unloaded, it marks the state UNLOADED,
	 * clears the singleton and returns 0. Otherwise a negative engine unload restores the state
	 * and returns RET_UNLOAD_FAILED, and a success calls destroy() and marks it UNLOADED. On an
	 * exception, log is set to null so the finally block does not also print a done entry.
	 */
	@Override
	protected int unload() {	
		int originalState = getDefaultState();
		SDKCommandLog log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, false, 2);
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(2);
		int engineRet = -1;

		SDKLogger.normalLog(TAG,"unload start.");
		try {
			cancelTDS();

			if (isAlreadyUnloaded()) {
				setState(STATE.STATE_UNLOADED);
				ROOTCHECKER_CONTEXT = null;
				engineRet = 0;

				SDKLogger.normalLog(TAG,"already unloaded.");
			} else {
				originalState = getState();
				setState(STATE.STATE_UNLOADING);

				engineRet = ENGINE_MANAGER.unload();
				if (engineRet < 0) {

					revertState(originalState);

					engineRet = SDKResultCode.RET_UNLOAD_FAILED;
				} else {
					destroy();
					setState(STATE.STATE_UNLOADED);

					engineRet = 0;
				}

				SDKLogger.normalLog(TAG,"unload done, result: " + engineRet);
			}

			return engineRet;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG,"unload error. " + t.toString());

			log.printThrowable(t);
			log = null;

			revertState(originalState);
			throw t;
		} finally {
			commandManager.deleteCommand(cmd);
			if(log != null) log.printDone(engineRet);
		}
	}


	/**
	 * RootChecker 엔진이 지원하는 최소 API Level을 가져옵니다.<br/>
	 * @return 최소 API Level
	 * @see #getMaxSupportedAPILevel()
	 */
	@Override
	public int getMinSupportedAPILevel() {
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(3);

		SDKLogger.normalLog(TAG,"getMinSupportedAPILevel start.");
		try {
			checkEngineState();
			// The build counter from EngineRegistry selects the entry MMSVManager reads; the
			// constant 1 is the same key setEngineInfo passes to getLatestBuildCounter.
			int buildCounter = EngineRegistry.getEngineVersion(ENGINE_ID.ROOT_CHECKER);
			int ret = mmsvManager.getSupportedMinAPILevel(1, buildCounter);
			SDKLogger.normalLog(TAG,"getMinSupportedAPILevel done, api level: " + ret);

			return ret;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG,"getMinSupportedAPILevel error. " + t.toString());
			throw t;
		} finally {
			commandManager.deleteCommand(cmd);
		}
	}

	/**
	 * RootChecker 엔진이 지원하는 최대 API Level을 가져옵니다.<br/>
	 * @return 최대 API Level
	 * @see #getMinSupportedAPILevel()
	 */
	@Override
	public int getMaxSupportedAPILevel() {
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(4);

		SDKLogger.normalLog(TAG,"getMaxSupportedAPILevel start.");
		try {
			checkEngineState();
			int buildCounter = EngineRegistry.getEngineVersion(ENGINE_ID.ROOT_CHECKER);
			int ret = mmsvManager.getSupportedMaxAPILevel(1, buildCounter);
			SDKLogger.normalLog(TAG,"getMaxSupportedAPILevel done, result: " + ret);

			return ret;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG,"getMaxSupportedAPILevel error. " + t.toString());
			throw t;
		} finally {
			commandManager.deleteCommand(cmd);
		}
	}

	/**
	 * RootChecker 모듈과 엔진의 버전 정보 목록을 가져옵니다.<br/>
	 * @return 버전 정보
	 */
	@Override
	public Map<String, String> getVersionAll() {
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(5);

		try {
			checkEngineState();
			// Returns the map setEngineInfo stored in EngineRegistry during load.
			return EngineRegistry.getEngineVersions(ENGINE_ID.ROOT_CHECKER);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG,"getVersionAll error. " + t.toString());
			throw t;
		} finally {
			commandManager.deleteCommand(cmd);
		}
	}

	/**
	 * 엔진 패치가 필요한지 체크합니다.<br/>
	 * @return 엔진 패치필요: true, 불필요: false
	 */
	@Override
	public boolean isEnginePatchable() {
		boolean retBool = false;
		SDKCommandLog log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, false, 20);
		log.printStart();
		
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(20);
		SDKLogger.normalLog(TAG,"isEnginePatchable start.");
		try {
			checkEngineState();

			// The command log ends with RET_PATCH_EXIST when this is true and with 0 otherwise; if
			// an exception is thrown, log is set to null so only the throwable is printed.
			retBool = EngineRegistry.isEngineOutdated(ENGINE_ID.ROOT_CHECKER);
			SDKLogger.normalLog(TAG,"isEnginePatchable done, " + retBool);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG,"isEnginePatchable error. " + t.toString());
			log.printThrowable(t);
			log = null;
			throw t;
		} finally {
			commandManager.deleteCommand(cmd);
			if(log != null){
				if(retBool){
					log.printDone(SDKResultCode.RET_PATCH_EXIST);
				}else{
				log.printDone(0);
				}
			}
		}

		return retBool;
	}



	@Override
	protected String getCommandHistoryPath() {
		return RootChecker.getCommandHistoryPath(getBaseContext());
	}

	@Override
	protected String getCommandHistoryNativePath() {
		return RootChecker.getCommandHistoryNativePath(getBaseContext());
	}

	/**
	 * 시그니쳐 버전 정보를 가져옵니다.
	 * @return 시그니쳐 버전 정보
	 */
	public String getSignatureVersion() {
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(6);
		SDKLogger.normalLog(TAG,"getSignatureVersion start.");
		try {
			checkEngineState();
			Map<String, String> map = EngineRegistry.getEngineVersions(ENGINE_ID.ROOT_CHECKER);
			// Keyed by the rule file name; Map.get gives null if setEngineInfo stored no such
			// entry.
			String retStr = map.get(RULE_FILE2_NAME);
			SDKLogger.normalLog(TAG,"getSignatureVersion done, result: " + retStr);
			return retStr;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG,"getSignatureVersion error. " + t.toString());
			throw t;
		} finally {
			commandManager.deleteCommand(cmd);
		}
	}

	/**
	 * RootChecker Engine에 대한 버전 정보를 가져옵니다.
	 * @return 버전정보
	 */
	public String getEngineVersion() {
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(7);
		SDKLogger.normalLog(TAG,"getEngineVersion start.");
		try {
			checkEngineState();
			Map<String, String> map = EngineRegistry.getEngineVersions(ENGINE_ID.ROOT_CHECKER);
			// Keyed by the library file name, the other entry setEngineInfo stores.
			String retStr = map.get(LIB_NAME);
			SDKLogger.normalLog(TAG,"getEngineVersion done, result: " + retStr);
			return retStr;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG,"getEngineVersion error. " + t.toString());
			throw t;
		} finally {
			commandManager.deleteCommand(cmd);
		}
	}

	/**
	 * RootCheckElement로 전달되는 기능을 백그라운드에서 검사합니다. <br/>
	 * 간격 값이 0이면 일회성 검사입니다. 0보다 큰 값일 경우에는 검사가 끝날 때마다
	 * 지정한 초 후에 다시 검사하는 반복 검사입니다.<br/>
	 *
	 * @param element 검사할 기능 설정값입니다.
	 * @param callback 백그라운드에서 검사가 완료된 후 호출됩니다.
	 * @return 0이면 검사를 시작했다는 의미입니다. 그 외의 값은 오류코드 값입니다.
	 * @see RootCheckElement
	 * @see RootCheckCallback
	 * @see RootCheckInfo
	 */
	public int startCheck(RootCheckElement element, RootCheckCallback callback) {
		// Null arguments are rejected before the state check, so they throw
		// IllegalArgumentException even when the engine is not loaded.
		if(element == null){
			throw new IllegalArgumentException("Invalid RootCheckElement");
		}else if(callback == null){
			throw new IllegalArgumentException("Invalid RootCheckCallback");
		}

		checkEngineState();
		checkSupportedAPILevel();

		// Without RC_DETECT_REMOTE: in remote-only mode every other scope is removed from the
		// caller's element; otherwise asking for REMOTE throws. For example, scope 0x27 (DEFAULT |
		// REMOTE) throws when neither flag is set, and becomes 0x20 in remote-only mode.
		if(operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.RC_DETECT_REMOTE) == false){
			if(operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.RC_REMOTE_ONLY)){
				element.removeScope(CHECK_SCOPE.ROOTING);
				element.removeScope(CHECK_SCOPE.HOOKING);
				element.removeScope(CHECK_SCOPE.VM);
				element.removeScope(CHECK_SCOPE.DEBUGGER);
			}else{
				if( (element.getScope() & CHECK_SCOPE.REMOTE) != 0){
					throw new UnsupportedOperationException("REMOTE");
				}
			}
		}

		// RepeatRunnable multiplies this value by 1000 before posting, so 30 repeats every 30,000
		// ms; 0 selects a one-time check.
		int delay = element.getDelayMs();
		int ret = 0;
		int commandError = -1;
		int withError = 0;
		SDKCommandManager.CommandInfo mainCmd = null;
		SDKCommandManager.CommandInfo subCmd = null;
		SDKCommandLog log = null;

		// A one-time check uses commands 30 and 8, a repeating one 33 and 9. The virtual
		// sub-command stays open while the task runs.
		if(delay == 0){
			log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, false, 8);
			log.printStart();

			mainCmd = commandManager.createCommand(30);
			subCmd = commandManager.createCommand(8, SDKCommandManager.COMMAND_TYPE.VIRTUAL);
			SDKLogger.normalLog(TAG,"one-time check start.");
		} else {
			log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, false, 9);
			log.printStart();

			mainCmd = commandManager.createCommand(33);
			subCmd = commandManager.createCommand(9, SDKCommandManager.COMMAND_TYPE.VIRTUAL);
			SDKLogger.normalLog(TAG,"repeat check start.");
		}

		try {

			int result = 0;
			if(element.getDelayMs() == 0) {
				CheckerRunnable runnable = new CheckerRunnable(element, callback, subCmd);
				result = pendingTaskThread.execute(null, runnable, null);
			}else{
				// Stops any earlier repeat without logging before the field is replaced, so two
				// repeat chains never share repeatRunnable.
				stopCheck(false);
				repeatRunnable = new RepeatRunnable(element, callback, subCmd);
				result = pendingTaskThread.execute(null, repeatRunnable, null);
			}
			commandError = result;

			// RET_PENDING means the task was queued; commandError is then 0 so the finally block
			// keeps subCmd alive for the task to remove. Any other result makes this call return
			// -1.
			if(result == SDKResultCode.RET_PENDING) {
				commandError = 0;
				SDKLogger.normalLog(TAG,"checking...");
			}else{
				SDKLogger.normalLog(TAG,"checking failed. ret: " + result);
				ret = -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			SDKLogger.normalLog(TAG,"check error. " + e.toString());
			log.printThrowable(e);
			AHLOHAClient.sendException(ENGINE_ID.ROOT_CHECKER, mainCmd.commandID, e);
			withError = 1;
			log = null;
			return -1;
		} catch (Throwable t) {
			log.printThrowable(t);
			AHLOHAClient.sendException(ENGINE_ID.ROOT_CHECKER, mainCmd.commandID, t);
			withError = 1;
			log = null;
			throw t;
		}finally{

			// withError is set only in the catch blocks, so a thrown problem is reported once as
			// an exception and never again as an error code.
			if(withError == 0 && ret != 0){
				AHLOHAClient.sendError(ENGINE_ID.ROOT_CHECKER, mainCmd.commandID, ret);
			}

			// 작업이 시작되지 않은 경우에만 하위 명령을 정리합니다.
			if(ret != 0 || commandError != 0){
				commandManager.deleteCommand(subCmd);
			}

			commandManager.deleteCommand(mainCmd);

			if(log != null){
				log.printDone(ret);
			}
		}
		return ret;
	}

	/**
	 * Repeat Mode로 수행되고 있는 루팅 여부 체크를 중단합니다.
	 */
	public void stopCheck() {
		stopCheck(true);
	}

	/**
	 * Creates command 10 only when a repeat exists, and RepeatRunnable.stop removes it. Any
	 * failure, including the state check, is reported under command 10 and rethrown.
	 */
	void stopCheck(boolean printlog){
		SDKCommandLog log = null;

		if(printlog){
			log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, false, 10);
			log.printStart();
		}

		try {
			checkEngineState();

			// Read once into a local so a concurrent change of the field cannot cause a null
			// dereference between the check and the call.
			RepeatRunnable rr = this.repeatRunnable;
			if(rr != null){
				SDKCommandManager.CommandInfo cmd = commandManager.createCommand(10);
				SDKLogger.normalLog(TAG,"send a stop check command.");
				rr.stop(cmd);
				this.repeatRunnable = null;
			}else{
				SDKLogger.normalLog(TAG,"Already check stopped.");
			}


			if(printlog){
				log.printDone(0);
			}

		} catch (Throwable e) {
			AHLOHAClient.sendException(ENGINE_ID.ROOT_CHECKER, 10, e);

			if(printlog){
				log.printThrowable(e);
			}

			throw e;
		}
	}


	/**
	 * Delegates to the static wrapper, so it acts on whichever wrapper the current instance
	 * installed.
	 */
	void cancelTDS(){
		ENGINE_MANAGER.cancelTDS();
	}

	/**
	 * 훅킹 검사 결과를 전달받을 객체를 지정합니다.
	 * @param handle 훅킹 검사 결과를 전달받을 객체
	 */
	public static void setHookingCheckCallback(CheckHandle handle){
		// Static and touches only RootCheckRegistry, so it can be called before setContext.
		RootCheckRegistry.setHandle(handle);
	}

	/**
	 * 서버 검증에 사용할 클라이언트 초기 데이터를 가져옵니다.
	 * @param content 반환되는 데이터가 저장됩니다. 호출 전에 반드시 사용자가 생성한 StringBuffer 객체를 넘겨주어야 합니다. 또한 해당 객체의 길이는 반드시 0이어야 합니다.
	 * 만약 다음과 같은 조건을 만족하지 않으면 예외를 발생합니다.
	 * --StringBuffer 객체가 null일 때
	 * --StringBuffer 객체의 길이가 0이 아닐 때
	 * @return 엔진 처리 결과, 0: 정상처리
	 */
	public int getClientInitData(StringBuffer content) {
		int engine_ret = -1;
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(11);
		int withError = 0;

		SDKLogger.normalLog(TAG,"getClientInitData start.");
		try {
			checkEngineState();


			// The engine writes into content, so content must be non-null and empty; "abc" already
			// in it throws.
			if(content == null || content.length() != 0){
				throw new IllegalArgumentException("Invalid output StringBuffer");
			}

			TamperDetectionElement te = new TamperDetectionElement.TamperDetectionBuilder(getBaseContext()).build();
			engine_ret = ENGINE_MANAGER.getClientInitData(te, content);

			if(engine_ret == 0){
				// State 1 is the only state getVerifyData accepts. A non-zero engine result leaves
				// the state unchanged and is reported from the finally block.
				mServerTamperState = 1;
			}
			SDKLogger.normalLog(TAG,"getClientInitData ret: " +engine_ret);

			return engine_ret;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG,"getClientInitData error. " + e.toString());
			AHLOHAClient.sendException(ENGINE_ID.ROOT_CHECKER, 11, e);
			withError =1;
			throw e;
		}finally{

			if(withError == 0 && engine_ret != 0){
				AHLOHAClient.sendError(ENGINE_ID.ROOT_CHECKER, 11, engine_ret);
			}

			commandManager.deleteCommand(cmd);
		}
	}

	/**
	 * 서버로부터 받은 초기 데이터로 검증 데이터를 생성합니다.
	 * getClientInitData가 먼저 성공해야 합니다.
	 * @param data 서버로부터 받은 초기 데이터입니다.
	 * @param verifydata 서버로 전송될 검증 데이터가 저장됩니다. 반드시 사용자가 생성한 StringBuffer 객체를 넘겨주어야 합니다. 해당 객체의 길이는 반드시 0이어야 합니다.
	 * @return 엔진 처리 결과, 0: 정상처리
	 * 만약 다음과 같은 조건을 만족하지 않으면 예외를 발생합니다.
	 * - data가 null일 때
	 * - verifydata 객체가 null일 때
	 * - verifydata 객체의 길이가 0이 아닐 때
	 */
	public int getVerifyData(String data, StringBuffer verifydata) {
		int engine_ret = -1;
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(12);
		int withError = 0;

		SDKLogger.normalLog(TAG,"getVerifyData start.");
		try {
			checkEngineState();


			if(data == null){
				throw new IllegalArgumentException("Invalid server init data");
			}else if(verifydata == null || verifydata.length() != 0){
				throw new IllegalArgumentException("Invalid verifydata StringBuffer");
			}

			// Step two of the exchange. A failed engine call keeps the state at 1, so
			// getVerifyData can be retried without starting over.
			if(mServerTamperState != 1){
				throw new IllegalStateException("Client data not initialized");
			}

			engine_ret = ENGINE_MANAGER.getVerifyData(data, verifydata);


			if(engine_ret == 0){
				mServerTamperState = 2;
			}
			SDKLogger.normalLog(TAG,"getVerifyData ret: " +engine_ret);

			return engine_ret;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG,"getVerifyData error. " + e.toString());
			AHLOHAClient.sendException(ENGINE_ID.ROOT_CHECKER, 12, e);
			withError =1;
			throw e;
		}finally{

			if(withError == 0 && engine_ret != 0){
				AHLOHAClient.sendError(ENGINE_ID.ROOT_CHECKER, 12, engine_ret);
			}

			commandManager.deleteCommand(cmd);
		}
	}

	/**
	 * 서버로부터 받은 토큰으로 최종 검증 결과를 생성합니다.
	 * getVerifyData가 먼저 성공해야 합니다.
	 * @param data 서버로부터 받은 토큰입니다.
	 * @param stamped_data 서버로 다시 전송될 결과가 저장됩니다.
	 * 반드시 사용자가 생성한 StringBuffer 객체를 넘겨주어야 합니다. 해당 객체의 길이는 반드시 0이어야 합니다. 만약 다음과 같은 조건을 만족하지 않으면 예외를 발생합니다.
	 * - data가 null일 때
	 * - stamped_data 객체가 null일 때
	 * - stamped_data 객체의 길이가 0이 아닐 때
	 * @return 엔진 처리 결과, 0: 정상처리
	 */
	public int getVerifyResult(String data, StringBuffer stamped_data) {
		int engine_ret = -1;
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(13);
		int withError = 0;

		SDKLogger.normalLog(TAG,"getVerifyResult start.");
		try {
			checkEngineState();


			if(data == null){
				throw new IllegalArgumentException("Invalid server token");
			}else if(stamped_data == null || stamped_data.length() != 0){
				throw new IllegalArgumentException("Invalid stamped token StringBuffer");
			}

			// Step three runs only after getVerifyData succeeded.
			if(mServerTamperState != 2){
				throw new IllegalStateException("Not verified by Server");
			}

			engine_ret = ENGINE_MANAGER.getVerifyResult(data, stamped_data);


			// Reset to 0 whatever the engine returned, so a new exchange must begin again with
			// getClientInitData.
			mServerTamperState = 0;

			SDKLogger.normalLog(TAG,"getVerifyResult ret: " +engine_ret);

			return engine_ret;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG,"getVerifyResult error. " + e.toString());
			AHLOHAClient.sendException(ENGINE_ID.ROOT_CHECKER, 13, e);
			withError =1;
			throw e;
		}finally{

			if(withError == 0 && engine_ret != 0){
				AHLOHAClient.sendError(ENGINE_ID.ROOT_CHECKER, 13, engine_ret);
			}

			commandManager.deleteCommand(cmd);
		}
	}


	/**
	 * Runs the engine check on the calling thread and returns its code. A non-zero interval is
	 * rejected. Exceptions are reported and turned into -1, while Errors still propagate. In
	 * remote-only mode it removes only ROOTING and HOOKING, unlike startCheck, which also removes
	 * VM and DEBUGGER.
	 */
	protected int startCheckSync(RootCheckElement element, RootCheckInfo info) {
		if(element == null){
			throw new IllegalArgumentException("Invalid RootCheckElement");
		}else if(element.getDelayMs() != 0){
			throw new IllegalArgumentException("Interval must be 0 for synchronized check.");
		}

		int ret = -1;
		int withError = 0;
		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(14);

		SDKLogger.normalLog(TAG,"synchronized check start.");
		// This scope stripping changes the caller's element before the engine state is checked, so
		// it happens even if the state check then throws.
		if(operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.RC_DETECT_REMOTE) == false){
			if(operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.RC_REMOTE_ONLY)){
				element.removeScope(CHECK_SCOPE.ROOTING);
				element.removeScope(CHECK_SCOPE.HOOKING);
			}
		}

		try {
			checkEngineState();
			checkSupportedAPILevel();

			ret = ENGINE_MANAGER.startCheck(element, info);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			SDKLogger.normalLog(TAG,"check error. " + e.toString());
			AHLOHAClient.sendException(ENGINE_ID.ROOT_CHECKER, 14, e);
			withError = 1;
		}finally{

			if(withError == 0 && ret != 0){
				AHLOHAClient.sendError(ENGINE_ID.ROOT_CHECKER, 14, ret);
			}

			commandManager.deleteCommand(cmd);
		}
		return -1;
	}

	/**
	 * Clears only the two statics; instance fields stay as they are.
	 */
	void destroy() {
		ROOTCHECKER_CONTEXT = null;
		ENGINE_MANAGER = null;
	}

	/**
	 * 엔진의 디버그 옵션을 설정합니다.<br/>
	 * @return 엔진 처리 결과
	 */
	protected int setDebugOption()
	{
		return ENGINE_MANAGER.setDebugOption();
	}

	@Override
	protected String getModuleName() {
		return TAG;
	}

	static protected String[] getExclusionsFromReports(){
		return REPORT_EXCLUSION_DIRS;
	}

	/**
	 * For example, a log directory D gives D + separator + "rc".
	 */
	protected static String getCommandHistoryPath(Context context){
		return SDKContext.getCommnandLogDirectory(context) + File.separator+MODULE_DIR;
	}

	protected static String getCommandHistoryNativePath(Context context){
		return SDKContext.getCommnandLogDirectory(context) + File.separator+NATIVE_MODULE_DIR;
	}

	protected static String getDebugLogPath(Context context){
		return SDKContext.getDebugLogDirectory(context) + File.separator+MODULE_DIR;
	}

	/**
	 * Guards every engine-facing call. It throws if the singleton is missing, locked or not
	 * runnable, and the message shows the state in hex.
	 */
	private void checkEngineState(){
		if(ROOTCHECKER_CONTEXT == null){
			throw new IllegalStateException("RootChecker was not initialized.");
		}else if(isLocked() || isRunnable() == false){
			throw new IllegalStateException("RootChecker Context is not runnable. state: " + Integer.toHexString(getState()));
		}
	}

	/**
	 * A background task whose runInBackground calls the engine and whose onComplete clears the
	 * command records and passes the result to the callback. result is replaced on each run.
	 */
	static class CheckerRunnable implements PendingTaskRunner.BackgroundTask{
		RootCheckElement element = null;
		RootCheckCallback callback = null;
		SDKCommandManager.CommandInfo startInfo = null;
		SDKCommandManager.CommandInfo checkInfo = null;
		SDKCommandLog log;
		private int options = 0;

		RootCheckInfo result = null;

		private Handler timeoutHandler = null;
		private Runnable timeoutRunnable = null;

		private long lastRootingCheckTime = 0;


		/**
		 * Constructor for a one-time check: command log 8, and cmd becomes startInfo, which
		 * onComplete removes. The handler uses the main looper so the timeout report fires even
		 * while the background thread is blocked in the engine.
		 */
		CheckerRunnable(RootCheckElement element, RootCheckCallback callback, SDKCommandManager.CommandInfo cmd){
			this.element = element;
			this.callback = callback;
			this.startInfo = cmd;

			log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, true, 8);

			this.timeoutHandler = new Handler(Looper.getMainLooper());
		}

		/**
		 * Constructor used by RepeatRunnable: startInfo stays null, the scope first requested is
		 * kept in options for later runs to restore, and log 8 is replaced by log 9.
		 */
		CheckerRunnable(RootCheckElement element, RootCheckCallback callback){
			this(element, callback, null);

			this.options = element.getScope();
			log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, true, 9);
		}


		@Override
		public int runInBackground() {
			int ret = 0;
			SDKLogger.normalLog(TAG,"RootCheckerRunnable start, scope: " + element.getScope() + ", option: " + element.getPeriodMs() + ", interval: " + element.getDelayMs());
			if(ROOTCHECKER_CONTEXT == null){
				Log.w(TAG, "RootChecker cannot be referenced.");
				SDKLogger.normalLog(TAG,"RootCheckerRunnable error, RootChecker cannot be referenced.");
				ret = -1;
			}else if(callback == null){
				SDKLogger.normalLog(TAG,"RootCheckerRunnable error, RootCheckCallback can not be null.");
				Log.w(TAG, "RCRunnable callback cannot be referenced - onCheck.");
				ret = -1;
			}else{
				// Command 31 for a one-time run, 34 for a run of a repeat chain.
				int mainType = 34;
				if(element.getDelayMs() == 0) {
					mainType = 31;
				} else {
					long now = System.currentTimeMillis();
					long diff = now - lastRootingCheckTime;
					SDKLogger.debugLog(TAG,"RootCheckRunnable " + "now: " + now + ", lastRootingCheckTime: " + lastRootingCheckTime + ", diff:" + (now-lastRootingCheckTime));
					// Example with a 5-second repeat: the first run sees lastRootingCheckTime 0,
					// so diff is large and it does a full check. The runs at about 5, 10 and up to
					// 55 seconds have diff below 60,000 and strip the four scopes, so a scope of
					// 0x27 drops to 0x20 and only REMOTE is checked. At about 60 seconds a full
					// check runs again.
					if(diff < ROOTING_CHECK_MIN_INTERVAL){

						element.removeScope(CHECK_SCOPE.ROOTING);
						element.removeScope(CHECK_SCOPE.HOOKING);
						element.removeScope(CHECK_SCOPE.VM);
						element.removeScope(CHECK_SCOPE.DEBUGGER);
					}else{
						// ROOTING and HOOKING are always restored, while VM and DEBUGGER return
						// only if the first request included them, because options kept the
						// original scope.
						element.addScope(CHECK_SCOPE.ROOTING);
						element.addScope(CHECK_SCOPE.HOOKING);

						// 주기적 검사로 인해 복수호출에 대한 예외처리를 위한 uptime값
						lastRootingCheckTime = now;

						// 처음 요청한 범위에 포함된 경우에만 다시 추가합니다.
						if((options & CHECK_SCOPE.VM) == CHECK_SCOPE.VM)
							element.addScope(CHECK_SCOPE.VM);

						if( (options & CHECK_SCOPE.DEBUGGER) == CHECK_SCOPE.DEBUGGER)
							element.addScope(CHECK_SCOPE.DEBUGGER);
					}
				}

				final int commandType = mainType;
				checkInfo = SDKCommandManager.createCommand(mainType, RootChecker.getCommandHistoryPath(element.getContext()));
				// Captures commandType in a final local because the anonymous Runnable cannot read
				// the changing mainType.
				timeoutRunnable = new Runnable() {
					@Override
					public void run() {
						SDKLogger.normalLog(TAG,"Send report becuase of Delaying " + "RCRunnable for " + (RC_RUNNABLE_TIMEOUT/1000) + "s");
						AHLOHAClient.sendError(ENGINE_ID.ROOT_CHECKER, commandType, SDKResultCode.RET_OPERATION_DELAYED);
					}
				};
				result = new RootCheckInfo();
				int engineRet;

				// A scope of 0, for example after throttling removed every bit, skips the engine
				// and counts as success with an empty RootCheckInfo.
				if( element.getScope() == 0){
					SDKLogger.normalLog(TAG,"RootCheckRunnable checkscopes: 0");
					engineRet = 0;
				}else{	
					SDKLogger.normalLog(TAG,"set postDelayed for monitoring RCRunnable timeout");
					// Posted just before the engine call and removed right after it, so the delay
					// report fires only if the call takes longer than 10 seconds.
					timeoutHandler.postDelayed(timeoutRunnable, RC_RUNNABLE_TIMEOUT);

					engineRet = ENGINE_MANAGER.startCheck(element, result);

					SDKLogger.normalLog(TAG,"remove postDelayed for monitoring RCRunnable timeout");
					timeoutHandler.removeCallbacks(timeoutRunnable);
				}
				ret = engineRet;
			}
			return ret;
		}

		@Override
		public void onComplete(int resultCode) {
			// checkInfo is null when runInBackground took an error branch, so in that case no
			// command is removed and the callback is not called.
			if(checkInfo == null) {
				return;
			}

			log.printStart();

			if(resultCode != 0){
				AHLOHAClient.sendError(ENGINE_ID.ROOT_CHECKER, checkInfo.commandID, resultCode);
			}

			// Set to null after removal so a second onComplete for the same run returns early.
			SDKCommandManager.removeCommand(checkInfo);
			checkInfo = null;

			if(this.startInfo != null){
				SDKCommandManager.removeCommand(startInfo);
			}

			if(this.callback == null){
				log.printDone(SDKResultCode.RET_INVALID_CALLBACK);
			}else {
				SDKLogger.normalLog(TAG,"RootCheckerRunnable done, result: " + result.getVersion() + ", description: " + result.getToken());
				// Passes the element, whose scope may have been changed by throttling, and the
				// RootCheckInfo from this run.
				callback.onResult(resultCode, this.element, this.result);
				log.printDone(resultCode);
			}
		}
	}

	/**
	 * Repeats a check by posting itself to the main looper after each run and then running the
	 * check again on its own PendingTaskRunner. It does this until stop() clears running,
	 * taskExecutor and handler.
	 */
	private static class RepeatRunnable extends CheckerRunnable implements Runnable{
		
		private Handler handler = null;
		private PendingTaskRunner taskExecutor = null;
		private SDKCommandManager.CommandInfo info = null;

		/**
		 * Set in the constructor and cleared only by stop(); onComplete and run both check it
		 * before scheduling more work.
		 */
		private boolean running;

		private RepeatRunnable(RootCheckElement element, RootCheckCallback callback, SDKCommandManager.CommandInfo cmd){
			super(element, callback);

			this.info = cmd;
			this.handler = new Handler(Looper.getMainLooper());
			this.taskExecutor = new PendingTaskRunner();
			this.running = true;
		}

		@Override
		public void onComplete(int resultCode) {
			super.onComplete(resultCode);

			// Rescheduling happens only while running is set and the handler is still present.
			// stop() clears both, so a completion that arrives after stop() ends the repeat chain.
			// stop() may clear the handler on another thread, so it is read once. A post that
			// lands after stop() finds running false in run().
			Handler handler = this.handler;
			if(this.running && handler != null){
				// Zero gives term_ms 0 and no repost, so the chain ends after one run.
				int term_ms = element.getDelayMs() * 1000;
				if(term_ms > 0){
					handler.postDelayed(this, term_ms);
				}
			}
		}

		/**
		 * Synchronized with stop(), so a run that starts after stop() finishes sees running false
		 * and a null executor.
		 */
		@Override
		public synchronized void run() {
			if(running && this.taskExecutor != null) {
				taskExecutor.execute(null, this, null);
			}
		}

		/**
		 * Always removes the sub-command kept from startCheck. If already stopped it removes cmd
		 * and returns. Otherwise it clears running, removes any pending post, and posts the
		 * callback's onComplete to the main looper before dropping its references.
		 */
		synchronized void stop(SDKCommandManager.CommandInfo cmd){
			SDKCommandManager.removeCommand(this.info);

			if(!running){
				SDKCommandManager.removeCommand(cmd);
				return;
			}else {
				running = false;
			}

			this.handler.removeCallbacks(this);

			SDKCommandManager.removeCommand(cmd);

			// Copied into a local so the posted Runnable still has the callback after the field is
			// set to null below.
			final RootCheckCallback pendingCallback = this.callback;
			if(pendingCallback == null){
				Log.w(TAG, "RCRepeatRunnable callback cannot be referenced - onStop.");
			}else{
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						pendingCallback.onComplete();
					}
				});
			}

			this.callback = null;
			this.taskExecutor = null;
			this.handler = null;
		}
	}

	/**
	 * 루팅 탐지 사유 값입니다.
	 */
	public static class REASON{
		/** NONE. 루팅 감지 미발생 */
		public static final int NONE						= 0x00000000;
		/** 주요 파일 탐지 */
		public static final int FILE						= 0x00000001;
		/** 주요 프로세스 탐지 */
		public static final int PROCESS						= 0x00000004;
		/** 루팅 앱 탐지 */
		public static final int APP							= 0x00000008;
		/** su 실행 call stack */
		public static final int CALLSTACK					= 0x00000010;
		/** property 설정 여부 */
		public static final int PROPERTY					= 0x00000020;
		/** /system Mount 여부 */
		public static final int MOUNT						= 0x00000040;

		/** Symlink 탐지 */
		public static final int SYMLINK						= OPTION_SYM_LINK;
		/** 함수 탐지 */
		public static final int FUNCTION					= OPTION_FUNCTION;
		/** os 필터 */
		public static final int FILTER_OS					= OPTION_FILTER_OS;
		/** property 필터 */
		public static final int FILTER_PROPERTY				= OPTION_FILTER_PROPERTY;
		/** 메모리 영역에 특정 .so 라이브러리 존재 여부 */
		public static final int MMAP						= OPTION_MEMORY_MAP;

		/**
		 *  if(reason & REASON.FILE) != 0) { 탐지 내용 }
		 */
		public REASON(){}
	}

	/**
	 * mode 1 asks the engine for an auth token, which it writes into buffer; any other mode
	 * verifies data. onComplete removes both command records and passes the result code and buffer
	 * text to the callback.
	 */
	static class AuthRunnable implements PendingTaskRunner.BackgroundTask {
		int mode = 0;
		Context context = null;
		TamperDetectionCallback callback = null;
		StringBuffer buffer = null;
		String data = null;
		SDKCommandManager.CommandInfo info = null;
		SDKCommandManager.CommandInfo engineinfo = null;
		SDKCommandLog log;

		/**
		 * Constructor for issuing a token: command log 40, and no data to verify.
		 */
		AuthRunnable(Context context, SDKCommandManager.CommandInfo cmd, TamperDetectionCallback callback, int mode){
			this.context = context;
			this.info = cmd;
			this.callback = callback;
			this.log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, true, 40);

			this.mode = mode;
		}

		/**
		 * Constructor for verifying a token: command log 41, with the token in data.
		 */
		AuthRunnable(Context context, SDKCommandManager.CommandInfo cmd, String data, TamperDetectionCallback callback, int mode){
			this.context = context;
			this.info = cmd;
			this.data = data;
			this.callback = callback;
			this.log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, true, 41);

			this.mode = mode;
		}

		@Override
		public int runInBackground() {
			int engineRet = 0;

			if(ROOTCHECKER_CONTEXT == null){
				Log.w(TAG, "RootChecker cannot be referenced.");
				SDKLogger.normalLog(TAG, "AuthRunnable error, RootChecker cannot be referenced.");
				engineRet = -1;
			}else if(callback == null){
				SDKLogger.normalLog(TAG, "AuthRunnable error, TamperDectionCallback can not be null.");
				Log.w(TAG, "AuthRunnable callback cannot be referenced");
				engineRet = -1;
			}else{
				// Made fresh on each run; the verify call is not given this buffer, so in verify
				// mode it reaches the callback unchanged.
				buffer = new StringBuffer();

				TamperDetectionElement te = new TamperDetectionElement.TamperDetectionBuilder(context).build();

				// 1: 토큰 발급, 그 외: 토큰 검증
				if(mode == 1){
					// Commands 43 and 46 are created only on this branch, so onComplete returns
					// early when an error branch was taken.
					engineinfo = SDKCommandManager.createCommand(43, RootChecker.getCommandHistoryPath(context));
					engineRet = ENGINE_MANAGER.getAuthToken(te, buffer);
				}else{
					engineinfo = SDKCommandManager.createCommand(46, RootChecker.getCommandHistoryPath(context));
					engineRet = ENGINE_MANAGER.verifyAuthToken(te, data);
				}
			}

			return engineRet;
		}

		@Override
		public void onComplete(int retCode) {
			if(engineinfo == null) {
				return;
			}

			if(retCode != 0){
				AHLOHAClient.sendError(ENGINE_ID.ROOT_CHECKER, engineinfo.commandID, retCode);
			}
			
			log.printStart();

			SDKCommandManager.removeCommand(engineinfo);
			engineinfo = null;

			SDKCommandManager.removeCommand(info);
			info = null;

			if(this.callback == null){
				log.printDone(SDKResultCode.RET_INVALID_CALLBACK);
			}else {
				SDKLogger.normalLog(TAG, "AuthRunnable done, ret: " + retCode);
				// buffer is set only when runInBackground reached the engine branch, and that
				// branch also sets engineinfo, so the early return above prevents reading a null
				// buffer here.
				callback.onResult(retCode, buffer.toString());
				log.printDone(retCode);
			}

		}

	}

	/**
	 * Starts token issuing in the background and returns 0 when it is queued, -1 if queuing fails,
	 * or RET_DEACTIVATED if the TDS manager is unavailable. Without the RC_DETECT_TAMPER flag it
	 * throws. Commands 42 and 40 follow the same keep-or-delete rule as startCheck.
	 */
	public int getAuthToken(TamperDetectionCallback callback){

		// A new runner is made on each call, so token tasks never queue behind the check runner.
		PendingTaskRunner taskExecutor = new PendingTaskRunner();

		if(operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.RC_DETECT_TAMPER) == false){
			throw new UnsupportedOperationException("TDS");
		}

		if(callback == null){
			throw new IllegalArgumentException("Invalid TamperDetectionCallback");
		}

		checkEngineState();
		checkSupportedAPILevel();

		// Returns before any command or log is created, so a deactivated service leaves no record.
		if(tdsManager.isAvailable() == false){
			return SDKResultCode.RET_DEACTIVATED;
		}

		int ret = 0;
		int commandError = -1;
		int withError = 0;
		SDKCommandManager.CommandInfo mainCmd = null;
		SDKCommandManager.CommandInfo subCmd = null;
		SDKCommandLog log = null;

		log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, false, 40);
		log.printStart();

		mainCmd = commandManager.createCommand(42);
		subCmd = commandManager.createCommand(40, SDKCommandManager.COMMAND_TYPE.VIRTUAL);

		SDKLogger.normalLog(TAG, "start getting auth token");

		try {
			int result = taskExecutor.execute(null, new AuthRunnable(this.getBaseContext(), subCmd, callback, 1), null);
			commandError = result;

			// subCmd stays open only on RET_PENDING; AuthRunnable.onComplete removes it as info.
			if(result == SDKResultCode.RET_PENDING){
				commandError = 0;
				SDKLogger.normalLog(TAG, "getting...");
			}else{
				SDKLogger.normalLog(TAG, "auth token generation failed. ret: " + result);
				ret = -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			SDKLogger.normalLog(TAG, "auth token generation error. " + e.toString());
			log.printThrowable(e);
			AHLOHAClient.sendException(ENGINE_ID.ROOT_CHECKER, mainCmd.commandID, e);
			withError = 1;
			log = null;
			return -1;
		} catch (Throwable t) {
			log.printThrowable(t);
			AHLOHAClient.sendException(ENGINE_ID.ROOT_CHECKER, mainCmd.commandID, t);
			withError = 1;
			log = null;
			throw t;
		}finally{

			if(withError == 0 && ret != 0){
				AHLOHAClient.sendError(ENGINE_ID.ROOT_CHECKER, mainCmd.commandID, ret);
			}

			// Deletes the sub-command whenever the task was not queued, because no AuthRunnable
			// will remove it.
			if(ret != 0 || commandError != 0){
				commandManager.deleteCommand(subCmd);
			}

			commandManager.deleteCommand(mainCmd);

			if(log != null){
				log.printDone(ret);
			}
		}
		return ret;
	}

	/**
	 * Same flow as getAuthToken, but it needs a non-null token, uses commands 45 and 41, and runs
	 * AuthRunnable in mode 2 to verify.
	 */
	public int verifyAuthToken(String data, TamperDetectionCallback callback){
		PendingTaskRunner taskExecutor = new PendingTaskRunner();

		if(operationManager.hasFlag(SDKOperationManager.OPERATION_FLAG.RC_DETECT_TAMPER) == false){
			throw new UnsupportedOperationException("TDS");
		}

		if(data == null || callback == null){
			throw new IllegalArgumentException("Invalid parameter");
		}

		checkEngineState();
		checkSupportedAPILevel();

		if(tdsManager.isAvailable() == false){
			return SDKResultCode.RET_DEACTIVATED;
		}

		int ret = 0;
		int commandError = -1;
		int withError = 0;
		SDKCommandManager.CommandInfo mainCmd = null;
		SDKCommandManager.CommandInfo subCmd = null;
		SDKCommandLog log = null;

		log = new SDKCommandLog(ENGINE_ID.ROOT_CHECKER, false, 41);
		log.printStart();

		mainCmd = commandManager.createCommand(45);
		subCmd = commandManager.createCommand(41, SDKCommandManager.COMMAND_TYPE.VIRTUAL);

		SDKLogger.normalLog(TAG, "start verification of auth token");

		try {
			// Mode 2 selects verification in AuthRunnable, since any value other than 1 verifies.
			int result = taskExecutor.execute(null, new AuthRunnable(this.getBaseContext(), subCmd, data, callback, 2), null);
			commandError = result;

			if(result == SDKResultCode.RET_PENDING){
				commandError = 0;
				SDKLogger.normalLog(TAG, "verifying...");
			}else{
				SDKLogger.normalLog(TAG, "auth token verification failed. ret: " + result);
				ret = -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			SDKLogger.normalLog(TAG, "auth token verification error. " + e.toString());
			log.printThrowable(e);
			AHLOHAClient.sendException(ENGINE_ID.ROOT_CHECKER, mainCmd.commandID, e);
			withError = 1;
			log = null;
			return -1;
		} catch (Throwable t) {
			log.printThrowable(t);
			AHLOHAClient.sendException(ENGINE_ID.ROOT_CHECKER, mainCmd.commandID, t);
			withError = 1;
			log = null;
			throw t;
		}finally{

			if(withError == 0 && ret != 0){
				AHLOHAClient.sendError(ENGINE_ID.ROOT_CHECKER, mainCmd.commandID, ret);
			}

			if(ret != 0 || commandError != 0){
				commandManager.deleteCommand(subCmd);
			}

			commandManager.deleteCommand(mainCmd);

			if(log != null){
				log.printDone(ret);
			}
		}
		return ret;
	}

	@Override
	protected void setEngineInfo(){

		SDKCommandManager.CommandInfo cmd = commandManager.createCommand(21);
		SDKLogger.normalLog(TAG, "setEngineInfo start.");
		// A TreeMap keeps the engine's version entries sorted by key.
		TreeMap<String, String> map = new TreeMap<>();
		try {
			checkEngineState();

			int ret = ENGINE_MANAGER.getEngineInfo(map);
			// A negative result is only logged; EngineRegistry keeps its earlier contents, and
			// load() continues.
			if(ret < 0) {
				SDKLogger.normalLog(TAG, "setEngineInfo error, result: " + ret);
			}else{
				// Stores the versions with the latest build counter under key 1; getVersionAll,
				// getSignatureVersion and getEngineVersion read them back later.
				EngineRegistry.setEngineVersions(ENGINE_ID.ROOT_CHECKER, map, mmsvManager.getLatestBuildCounter(1));
				SDKLogger.normalLog(TAG, "setEngineInfo done.");
			}
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "setEngineInfo error. " + t.toString());
			throw t;
		} finally {
			commandManager.deleteCommand(cmd);
		}
	}

}
