/*
 * Runs one native updater engine per process. setContext stores the license and builds the single
 * instance. Its constructor sets up the working paths, copies the packed native library and
 * code.prod, extracts the SUarez archives and backs up their conf files. setContext then verifies
 * the files, loads the library through EngineManagerWrapper and checks the license. After that,
 * authenticate and update wrap native calls in work objects handed to a WorkManager, and the work
 * objects' start, cancel and done callbacks report failures and release command records. A native
 * result of -1111 also starts a crash pipeline that matches the recorded command's pid and tid
 * against fatal logcat lines, dumps those lines to a file and sends at most five reports through a
 * static counter.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Environment;

import com.telsarix.enginesdk.SDKCommandManager.CommandInfo;
import com.telsarix.enginesdk.SDKManager.ENGINE_ID;
import com.telsarix.enginesdk.exception.EngineException;
import com.telsarix.enginesdk.rootcheck.RootCheckElement;
import com.telsarix.enginesdk.rootcheck.RootCheckInfo;
import com.telsarix.enginesdk.update.AuthElement;
import com.telsarix.enginesdk.update.ResultBase;
import com.telsarix.enginesdk.update.EngineManagerWrapper;
import com.telsarix.enginesdk.update.UpdateAsyncTask;
import com.telsarix.enginesdk.update.UpdateCallback;
import com.telsarix.enginesdk.update.UpdateConfig;
import com.telsarix.enginesdk.update.UpdateListener;
import com.telsarix.enginesdk.update.UpdateObserver;
import com.telsarix.enginesdk.update.UpdateResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/**
 * Only the double-checked block in setContext builds an instance. INSTANCE and MANAGER are static,
 * so every call on any reference reads the same engine.
 */
public class Updater extends SDKContext {

	/**
	 * update() compares the connected network type with this value. A match ends the call with
	 * RET_NETWORK_NOT_CONNECTED before any work is registered.
	 */
	static int NETWORK_NOT_CONNECTED	= -1;

	private static final String TAG 					= "UP";
	static final String SUAREZ 							= "SUarez";
	static final String CODE_PROD_NAME 					= "code.prod";
	private static final String SDCARD_INTERNAL_PATH_OF_SUAREZ = "TelsaRix/SUarez/";
	/**
	 * These are paths relative to a SUarez directory. backUpSuarezConf copies each one that exists
	 * from the working directory to the backup directory. cancel() copies them the other way.
	 */
	static final String[] SUAREZ_CONF_FILES 			= new String[] {"conf/bldinfo.ini", "share/section.ini", "share/ds.svr", "share/ds.svr.ahc"};
	static final String SUAREZ_DUMP_DIR 				= "suarez";
	static final String SUAREZ_CMD_DIR 					= "suarezn";
	static final String SUAREZ_CONF 					= "SUarezConf";
	static final String ASSET_INTERNAL_PATH_OF_TELSARIX 	= "telsarix" + File.separator;
	static final String ASSET_INTERNAL_PATH_OF_TELSARIX_ENGINE 	= ASSET_INTERNAL_PATH_OF_TELSARIX + "engine" + File.separator;
	static final String ASSET_INTERNAL_PATH_OF_SUAREZ 	= ASSET_INTERNAL_PATH_OF_TELSARIX_ENGINE + SUAREZ;
	static final String ASSET_INTERNAL_PATH_OF_SUAREZ_CONF = ASSET_INTERNAL_PATH_OF_TELSARIX_ENGINE + SUAREZ_CONF;
	static final String ASSET_INTERNAL_PATH_OF_CODE_PROD = ASSET_INTERNAL_PATH_OF_TELSARIX_ENGINE + CODE_PROD_NAME;
	static final String MODULE_DIR 						= "up";
	static final String NATIVE_MODULE_DIR 				= "upn";
	static final String SUAREZ_CONF_BACK_UP_DIR 		= "suarezConfBackUp";
	/**
	 * Each entry is prefixed with SUAREZ, so these are relative paths. getExclusionsFromReports
	 * returns this array itself.
	 */
	static final String[] REPORT_EXCLUSION_DIRS         = new String[]{SUAREZ + File.separator + "tools", 
																	   SUAREZ + File.separator + "down", 
																	   SUAREZ + File.separator + "update", 
																	   SUAREZ + File.separator + "backup"};

	/**
	 * MANAGER.load opens this file through UPDATER_PATH. The file is produced by
	 * copyFileFromUnderscore from the LIB_NAME_UNDERSCORE copy, which the constructor's asset map
	 * names.
	 */
	static final String LIB_NAME 						= "libupdater.so";
	static final String LIB_NAME_UNDERSCORE 			= "libupdater_.so";
	
	/**
	 * This is the asset file name inside the versioned engine folder. The constructor pairs it
	 * with LIB_NAME_UNDERSCORE in the map passed to initialize.
	 */
	static final String PACKED_LIB_NAME	 		= "libupdater_";
	/**
	 * sendSuarezCrashFile increments this before each crash report it sends and stops sending once
	 * it reaches 5. Nothing in this class resets it, so the limit holds for the life of the
	 * process.
	 */
	private static int SUAREZ_CRASH_FILE_SEND_NUM 		= 0;
	/**
	 * setContext writes this on every call, even when an instance already exists. update() passes
	 * it to the update task, and its -1033 reports use it.
	 */
	private static String LICENSE;
	/**
	 * These path statics stay null until the constructor fills them. The constructor builds them
	 * from getFilesDir() and WORKING_DIR_OF_ENGINE, so they hold only after the first instance
	 * exists.
	 */
	private static String WORKING_DIR_OF_TELSARIX;
	private static String UPDATER_PATH;
	private static String UPDATER_PATH_UNDERSCORE;
	private static EngineManagerWrapper MANAGER;
	private static String WORKING_DIR_OF_SUAREZ_CMD;
	private static String ERROR_HISTORY_DIR_PATH;
	private static String WORKING_DIR_OF_SUAREZ_DUMP;
	private static String WORKING_DIR_OF_SUAREZ;
	private static String WORKING_DIR_OF_SUAREZ_BU;
	
	/**
	 * The update work that is currently registered. While it is non-null, update() returns
	 * RET_BUSY. The work's done() clears it, and so does its cancel() when MANAGER.cancel returns
	 * 0.
	 */
	private WorkObject updateObject = null;

	/**
	 * It is volatile so that the unsynchronized first null check in setContext sees an instance
	 * only after it has been fully assigned.
	 */
	private static volatile Updater INSTANCE;
	private static SDKOperationManager operationManager = SDKOperationManager.getInstance();
	
	private TDSManager tdsManager;
	private SDKCommandManager commandManager;
	private CrashClient suarezCrashClient;
	private WorkManager workManager;
	private MMSVManager mmsvManager;
	/**
	 * cancel(boolean) sets this for the length of its call. The update work's cancel() reads it to
	 * decide whether to print a command log.
	 */
	private boolean cmdLogLoggable = true;
	private Context context;

	/**
	 * The order of steps matters. The paths come first because every later step reads them.
	 * initialize must put the underscore library in place before copyFileFromUnderscore, which
	 * throws IOException when that file is absent. The state becomes INITIALIZED only after all
	 * files and managers exist.
	 */
	private Updater(Context context) throws IOException, JSONException {
		super(context);
		this.context = context;
		MANAGER = new EngineManagerWrapper(this);

		// The engine directory name picks the versioned asset folder for both the packed library
		// and the SUarez archive.
		String version = EngineManagerWrapper.getEngineDirectoryName();
		UPDATER_PATH = this.context.getFilesDir() + WORKING_DIR_OF_ENGINE + LIB_NAME;
		UPDATER_PATH_UNDERSCORE = this.context.getFilesDir() + WORKING_DIR_OF_ENGINE + LIB_NAME_UNDERSCORE;
		ERROR_HISTORY_DIR_PATH = SDKContext.getErrorHistoryDirectory(this.context) + MODULE_DIR;
		WORKING_DIR_OF_TELSARIX = this.context.getFilesDir() + File.separator + ASSET_INTERNAL_PATH_OF_TELSARIX;
		WORKING_DIR_OF_SUAREZ = this.context.getFilesDir() + File.separator + ASSET_INTERNAL_PATH_OF_SUAREZ;
		WORKING_DIR_OF_SUAREZ_CMD = this.context.getFilesDir() + WORKING_DIR_OF_ENGINE + "cmd/" + SUAREZ_CMD_DIR;
		WORKING_DIR_OF_SUAREZ_DUMP = this.context.getFilesDir() + WORKING_DIR_OF_ENGINE + "log/" + SUAREZ_DUMP_DIR + File.separator;
		WORKING_DIR_OF_SUAREZ_BU = WORKING_DIR_OF_SUAREZ + File.separator + SUAREZ_CONF_BACK_UP_DIR;
		
		File underscoreLibFile = new File(UPDATER_PATH_UNDERSCORE);
		File libFile = new File(UPDATER_PATH);
		
		HashMap<String, String> assetMap = new HashMap<String, String>();
		assetMap.put(ASSET_INTERNAL_PATH_OF_TELSARIX_ENGINE + version + File.separator + PACKED_LIB_NAME, LIB_NAME_UNDERSCORE);

		initialize(assetMap);

		// The copy is skipped when LIB_NAME already has the same modification time and length as
		// the underscore file. Repeated setups therefore leave an unchanged library alone.
		copyFileFromUnderscore(underscoreLibFile, libFile);
		copyCodeProd();

		// Both archives are extracted into the same directory, the versioned SUarez archive first
		// and then the conf archive. A conf entry overwrites a file from the first archive when
		// their sizes differ. A failure in either call deletes the whole directory.
		setupSuarez(WORKING_DIR_OF_SUAREZ, ASSET_INTERNAL_PATH_OF_TELSARIX_ENGINE + version + File.separator + SUAREZ);
		setupSuarez(WORKING_DIR_OF_SUAREZ, ASSET_INTERNAL_PATH_OF_SUAREZ_CONF);

		// The backup is taken after extraction so that it holds the conf files as installed.
		// cancel() later copies them back.
		backUpSuarezConf(WORKING_DIR_OF_SUAREZ, WORKING_DIR_OF_SUAREZ_BU);
		
		// The command directory is emptied on every construction, so makeSuarezCrashFile only ever
		// sees command files from this process lifetime.
		createSuarezCmdAndDumpDir();
		
		commandManager = new SDKCommandManager(this);
		mmsvManager = MMSVManager.getInstance();
		tdsManager = TDSManager.getInstance();
		suarezCrashClient = new CrashClient(WORKING_DIR_OF_SUAREZ_DUMP, this.context);
		workManager = new WorkManager();
		setState(STATE.STATE_INITIALIZED);
	}

	/**
	 * Every failure path leaves INSTANCE null. A failed integrity check calls destroy, a negative
	 * load result clears the instance, and a negative license result unloads first. An exception
	 * from the constructor never assigns INSTANCE. In all cases the finally block removes the
	 * command record created for this call.
	 */
	protected static void setContext(Context context, String license) throws SDKVerify.IntegrityException, EngineException, IOException, InstantiationException, JSONException {
		if (SDKUtils.isEmptyString(license)) {
			throw new IllegalArgumentException("License cannot be empty.");
		}

		LICENSE = license;
		if (INSTANCE == null) {
			synchronized (Updater.class) {
				if (INSTANCE == null) {
					CommandInfo ci = SDKCommandManager.createCommand(0, getCommandHistoryPath(context));
					try {
						INSTANCE = new Updater(context);
						boolean result = new SDKVerify().verifyFiles(SDKVerify.GET_UP_ENGINE_FILES);
						if (!result) {
							destroy();
							throw new SDKVerify.IntegrityException("updater integrity check has failed.");
						}
						if (INSTANCE.load() < 0) {
							INSTANCE = null;
							throw new InstantiationException("Failed to load Updater.");
						}

						// The license check runs only after load, because it goes through MANAGER
						// and checkEngineState. Negative codes become exceptions: -1011, -1000 and
						// -1012 map to IllegalArgumentException and -401 to EngineException. Any
						// other negative value, for example -5, becomes an IOException whose
						// message carries the code.
						int checkValResult = INSTANCE.checkLicenseValidity(license, context.getPackageName());
						SDKLogger.normalLog(TAG, "checkLicenseValidity result: "  + checkValResult);
						if (checkValResult < 0) {
							INSTANCE.unload();
							INSTANCE = null;
							if (checkValResult == -1011)
								throw new IllegalArgumentException("Invalid license number.");
							else if (checkValResult == -1000)
								throw new IllegalArgumentException("Invalid license number or package name.");
							else if (checkValResult == -1012)
								throw new IllegalArgumentException("Invalid code.prod file.");
							else if (checkValResult == -401)
								throw new EngineException("Invalid code.prod version. Updater Patch required.");
							else
								throw new IOException("Failed checkLicenseValidity(error: " + checkValResult + ").");
						}		
						// The native operation flag is handed to the shared SDKOperationManager
						// and logged in hex. For example, 26 is logged as 0x1A.
						int operationFlag = MANAGER.getOperationFlag();
						operationManager.setFlags(operationFlag);
						SDKLogger.normalLog(TAG, "operationFlag: 0x" + Integer.toHexString(operationFlag).toUpperCase());
					} finally {
						SDKCommandManager.removeCommand(ci);
					}
				}
			}
		}
	}

	/**
	 * This returns null before setContext succeeds and after unload or destroy, so callers must
	 * check the result.
	 */
	static Updater getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads the updater native library and initializes it with the working directory.
	 * @return 0 on success, negative value on failure
	 * @throws EngineException if an updater patch is required
	 */
	@Override
	protected int load() throws EngineException {
		// tempState starts at the default state so the catch block has something to revert to even
		// if the exception is thrown before getState runs.
		int tempState = getDefaultState();
		CommandInfo ci = commandManager.createCommand(1);
		SDKLogger.normalLog(TAG, "load start.");
		
		int ret = 0;
		try {
			if (INSTANCE == null) {
				throw new IllegalStateException("Updater Context was not initialized.");
			}

			tempState = getState();

			// Loading is allowed while the state is still INITIALIZING, and otherwise only when
			// isLoadable agrees.
			if (tempState != STATE.STATE_INITIALIZING && !isLoadable()) {
				throw new IllegalStateException("Updater is not loadable.");
			}
			setState(STATE.STATE_LOADING);

			int loadRet = MANAGER.load(UPDATER_PATH);
			// ret is preset to RET_LOAD_FAILED so both failure branches return it. The only
			// exception is a patch-required load result, which throws instead.
			ret = SDKResultCode.RET_LOAD_FAILED;
			if (loadRet < 0) {
				revertState(tempState);
				if (loadRet == SDKResultCode.RET_PATCH_REQUIRED)
					throw new EngineException("Updater Patch required.");
			} else if(MANAGER.initialize(WORKING_DIR_OF_TELSARIX, android.os.Build.VERSION.SDK_INT) < 0) {
				revertState(tempState);
			} else {
				setState(STATE.STATE_LOADED);
				// setEngineInfo runs only after the state becomes LOADED because it goes through
				// checkEngineState. It fills EngineRegistry, which the version and API-level
				// getters later read.
				setEngineInfo();
				ret = 0;
			}

			SDKLogger.normalLog(TAG, "load done, result: " + ret);
			return ret;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "load error. " + e.toString());
			revertState(tempState);
			throw e;
		} finally {
			commandManager.deleteCommand(ci);
		}
	}

	/**
	 * Unloads the updater.
	 * @return 0 on success, negative value on failure
	 */
	@Override
	protected int unload() {
		// A successful unload clears INSTANCE and MANAGER. A failed native unload reverts the
		// state, keeps both, and returns RET_UNLOAD_FAILED.
		int tempState = getDefaultState();
		SDKCommandLog cmdLog = new SDKCommandLog(ENGINE_ID.UPDATER, false, 2);
		CommandInfo ci = commandManager.createCommand(2);
		SDKLogger.normalLog(TAG, "unload start.");
		
		int ret = -1;
		try {
			if (INSTANCE == null) {
				throw new IllegalStateException("Updater Context was not initialized.");
			}

			tempState = getState();
			// The early return clears INSTANCE but leaves MANAGER as it is.
			if (isAlreadyUnloaded()) {
				setState(STATE.STATE_UNLOADED);
				INSTANCE = null;
				ret = 0;
				SDKLogger.normalLog(TAG, "already unloaded.");
				return ret;
			}
			setState(STATE.STATE_UNLOADING);
			
			// task가 진행 중이라면 cancel만 하고 waiting.
			UpdateAsyncTask.cancelIfOwner(android.os.Process.myTid());
			// waitTask blocks on the task's latch, so the native unload below never starts while
			// an update task still holds its latch. The work manager is destroyed only after that
			// wait.
			waitTask(UpdateAsyncTask.getInstance());
			workManager.destroy();

			ret = MANAGER.unload();
			if (ret < 0) {
				revertState(tempState);
				ret = SDKResultCode.RET_UNLOAD_FAILED;
			} else {
				setState(STATE.STATE_UNLOADED);
				INSTANCE = null;
				MANAGER = null;
				ret = 0;
			}

			SDKLogger.normalLog(TAG, "unload done, result: " + ret);
			return ret;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "unload error. " + e.toString());
			// Once printThrowable has recorded the failure, cmdLog is set to null so the finally
			// block does not also print a done line.
			cmdLog.printThrowable(e);
			cmdLog = null;
			revertState(tempState);
			throw e;
		} finally {
			commandManager.deleteCommand(ci);
			if (cmdLog != null)
				cmdLog.printDone(ret);
		}
	}

	/**
	 * @return min supported API level
	 */
	@Override
	public int getMinSupportedAPILevel() {
		// The engine version comes from EngineRegistry, which setEngineInfo fills during load. The
		// method throws IllegalStateException unless the engine is runnable.
		CommandInfo ci = commandManager.createCommand(3);
		SDKLogger.normalLog(TAG, "getMinSupportedAPILevel start.");
		
		int ret = 0;
		try {
			checkEngineState();
			int engineVersion = EngineRegistry.getEngineVersion(ENGINE_ID.UPDATER);
			ret = mmsvManager.getSupportedMinAPILevel(2, engineVersion);
			SDKLogger.normalLog(TAG, "getMinSupportedAPILevel done, api level: " + ret);
			return ret;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "getMinSupportedAPILevel error. " + e.toString());
			throw e;
		} finally {
			commandManager.deleteCommand(ci);
		}		
	}
	
	/**
	 * @return max supported API level
	 */
	@Override
	public int getMaxSupportedAPILevel() {
		CommandInfo ci = commandManager.createCommand(4);
		SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel start.");
		
		int ret = 0;
		try {
			checkEngineState();
			int engineVersion = EngineRegistry.getEngineVersion(ENGINE_ID.UPDATER);
			ret = mmsvManager.getSupportedMaxAPILevel(2, engineVersion);
			SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel done, api level: " + ret);
			return ret;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel error. " + e.toString());
			throw e;
		} finally {
			commandManager.deleteCommand(ci);
		}
	}
	
	/**
	 * return all engine version which is used in current.
	 * 
	 * @return map that have filename and version, "filename - version" relation
	 */
	@Override
	public Map<String, String> getVersionAll() {
		// This is the same registry map that getUpdaterVersion and getSuarezVersion look up by
		// LIB_NAME and by SUAREZ.
		CommandInfo ci = commandManager.createCommand(5);
		try {
			checkEngineState();
			return EngineRegistry.getEngineVersions(ENGINE_ID.UPDATER);

		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "getVersionAll error. " + e.toString());
			throw e;
		} finally {
			commandManager.deleteCommand(ci);
		}
	}
	
	/**
	 * @return true if engine is out of date
	 */
	@Override
	public boolean isEnginePatchable() {
		// The closing log line records RET_PATCH_EXIST when the engine is outdated and 0
		// otherwise. After an exception only the throwable is logged.
		SDKCommandLog cmdLog = new SDKCommandLog(ENGINE_ID.UPDATER, false, 20);
		cmdLog.printStart();
		CommandInfo ci = commandManager.createCommand(20);
		SDKLogger.normalLog(TAG, "isEnginePatchable start.");
		
		boolean outdated = false;
		try {
			checkEngineState();
			outdated = EngineRegistry.isEngineOutdated(ENGINE_ID.UPDATER);
			SDKLogger.normalLog(TAG, "isEnginePatchable done, " + outdated); 
			return outdated;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "isEnginePatchable error. " + e.toString());
			cmdLog.printThrowable(e);
			cmdLog = null;
			throw e;
		} finally {
			commandManager.deleteCommand(ci);
			if (cmdLog != null) {
				if (outdated) {
					cmdLog.printDone(SDKResultCode.RET_PATCH_EXIST);
				} else {
					cmdLog.printDone(0);
				}
			}
		}
	}
	
	/**
	 * return command history directory path.
	 * @return String
	 */
	@Override
	protected String getCommandHistoryPath() {
		return getCommandHistoryPath(getBaseContext());
	}
	
	/**
	 * return command history of native directory path.
	 */
	@Override
	protected String getCommandHistoryNativePath() {
		return getCommandHistoryNativePath(getBaseContext());
	}

	/**
	 * authentication method.
	 * Registers an authentication work; the result is delivered to the callback.
	 *  
	 * @param authElem authentication element
	 * @param authCb authentication callback
	 * @return 0 if the work was registered, error code otherwise
	 */
	public int authenticate(AuthElement authElem, UpdateCallback authCb) {
		// Two command records are kept. ci covers this call and is always deleted in finally. ci2
		// covers the asynchronous work: done() deletes it, and finally deletes it when
		// registration did not return 0. Failure codes are reported to AHLOHAClient only when
		// nothing was thrown.
		if (authElem == null) {
			throw new IllegalArgumentException("Invalid AuthElement");
		}
		
		if (authCb == null) {
			throw new IllegalArgumentException("Invalid AuthCallback");
		}
		
		CommandInfo ci = commandManager.createCommand(34);
		CommandInfo ci2 = commandManager.createCommand(10, 2);
		SDKLogger.normalLog(TAG, "Authenticate called.");
		
		int ret = -1;
		boolean throwned = false;
		try {
			checkEngineState();
			long requestID = authElem.getRequestId();
			Object[] values = new Object[] {authElem.getLicense(), authElem.getSerial()};
			// The request id and the license and serial values go to WorkObject with the work.
			// start() runs the native authentication, cancel() stops it, and done() passes the
			// outcome to authCb.
			ret = workManager.register(new WorkObject(true, true, requestID, values) {
				@Override
				protected Result start() {
					CommandInfo ci = commandManager.createCommand(35);
					ResultBase result = new ResultBase(2, 0, null);
					int ret = -1;
					boolean throwned = false;
					try {
						SDKCommandLog cmdLog = new SDKCommandLog(3, true, 10);
						cmdLog.printStart();
						SDKLogger.debugLog(TAG, "authentication start.");
						// MANAGER.authenticate fills result, and its return value is paired with
						// result in the Result that done() receives.
						ret = MANAGER.authenticate(authElem, result);
						SDKLogger.debugLog(TAG, "authentication done. ret: " + ret);
						cmdLog.printDone(ret);
						return new Result(ret, result);
					} catch (Throwable e) {
						AHLOHAClient.sendException(3, 10, e);
						throwned = true;
						throw e;
					} finally {
						// Reports are sent only when start() returned a nonzero code without
						// throwing. For -1111, the native extra value is sent as an unknown SUarez
						// error. For -1033 with a negative result code, a one-time report is sent,
						// keyed by license and by today shifted that many days. Any other code
						// gets a plain error report.
						if (!throwned && ret != 0) {
							if (ret == -1111) {
								sendSUarezUnknownErr(10, ret, result.getExtra());
							} else if (ret == -1033 && result.getCode() < 0) {
								sendErrorOnetime(10, ret, authElem.getLicense(), makeDateStringFromToday(result.getCode()));
							} else {
								AHLOHAClient.sendError(3, 10, ret);
							}
						}
						// Crash Report 수행 
						if (ret == -1111)
							sendSuarezCrashFile(10, ret);
						commandManager.deleteCommand(ci);
					}
				}
				
				@Override
				protected int cancel() {
					// No command log is written while the updater is in the UNLOADING state. The
					// finally block checks the same state, so it never prints through the null
					// log.
					int tempState = Updater.this.getState();
					SDKCommandLog cmdLog = null;
					if (tempState != STATE.STATE_UNLOADING) {
						cmdLog = new SDKCommandLog(3, true, 11);
						cmdLog.printStart();
					}
					CommandInfo ci = commandManager.createCommand(11);
					SDKLogger.debugLog(TAG, "authentication cancel start.");
					int ret = -1;
					try {
						ret = MANAGER.cancel();
						SDKLogger.debugLog(TAG, "authentication cancel result: " + ret);
						return ret;
					} finally {
						commandManager.deleteCommand(ci);
						if (tempState != STATE.STATE_UNLOADING) {
							cmdLog.printDone(ret);
						}   					
					}
				}

				@Override
				protected void done(Result result) {
					ResultBase authResult = (ResultBase) result.resultObject;
					commandManager.deleteCommand(ci2);

					// A work result of -102 reaches the callback as -100. Every other value is
					// passed through unchanged.
					if(result.retValue == -102){
						authCb.onResult(-100, authElem, authResult);
					} else {
						authCb.onResult(result.retValue, authElem, authResult);
					}
					
					SDKLogger.normalLog(TAG, "authentication done result: " + result.retValue);
				}
			});
			
			return ret;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "Authenticate call error. " + e.toString());
			throwned = true;
			throw e;
		} finally {
			if (!throwned && ret != 0) {
				AHLOHAClient.sendError(3, 8, ret);
			}
			if (ret != 0) {
				commandManager.deleteCommand(ci2);
			}
			commandManager.deleteCommand(ci);
		}
	}
	
	/**
	 * Update method.
	 * Registers an update work of the SUarez files; the result is delivered to the callback.
	 *      
	 * @param cfg update configuration
	 * @param cb update callback
	 * @return 0 if the work was registered, error code otherwise
	 */
	public int update(UpdateConfig cfg, UpdateListener cb) {
		if (cfg == null) {
			throw new IllegalArgumentException("Invalid UpdateElement");
		}
		
		if (cb == null) {
			throw new IllegalArgumentException("Invalid UpdateCallback");
		}
		
		// This check runs before any command record is created, so a busy return leaves no records
		// behind.
		if (updateObject != null) {
			SDKLogger.normalLog(TAG, "update busy.");
			return SDKResultCode.RET_BUSY;
		}
		
		CommandInfo ci = commandManager.createCommand(30);
		CommandInfo ci2 = commandManager.createCommand(8, SDKCommandManager.COMMAND_TYPE.VIRTUAL);
		SDKLogger.normalLog(TAG, "update called.");
		
		int ret = -1;
		boolean throwned = false;
		try {
			checkEngineState();

			// The network type has to pass two checks before the work is built. A type equal to
			// NETWORK_NOT_CONNECTED fails the first, and isValidNetworkOption must accept the type
			// against the configured option.
			int networktype = SDKUtils.getConnectedNetworkType(cfg.getContext());
			if(Updater.NETWORK_NOT_CONNECTED == networktype) {
				ret = SDKResultCode.RET_NETWORK_NOT_CONNECTED;
				SDKLogger.normalLog(TAG, "network not connected.");
			} else if(!isValidNetworkOption(networktype, cfg.getNetworkOpt())) {
				ret = SDKResultCode.RET_UP_FAIL_NETWORK_OPT;
				SDKLogger.normalLog(TAG, "failed to get network option.");
			} else {
				WorkObject updateWork = new WorkObject(false, false, 0) {

					@Override
					protected Result start() {
						CommandInfo ci3 = commandManager.createCommand(31);
						SDKLogger.debugLog(TAG, "update start.");
						final ConditionVariable cv = new ConditionVariable();
						UpdateAsyncTask.startUpdate(cfg, cb, new UpdateObserver() {
							CommandInfo ci4;

							@Override
							public void onUpdateStart() {
								ci4 = commandManager.createCommand(32);
							}

							@Override
							public int authenticate(int percentage) {
								// Only the first progress call, at 0 percent, does any work. It
								// reloads TDS data, updates the MMSV data and refreshes
								// EngineRegistry, then returns the MMSV result. Every other
								// percentage returns 0.
								if (percentage == 0) {
									if (tdsManager != null)
										tdsManager.reload();
									if (mmsvManager != null) {
										int ret = mmsvManager.update();
										EngineRegistry.updateEngineInfo();
										return ret;
									} else {
										return SDKResultCode.RET_INTERNAL_ERROR;
									}
								} else {		
									return 0;
								}
							}

							@Override
							public void onAuthResult(int errCode, UpdateResult result) {
								if (errCode == -1111) {
									sendSUarezUnknownErr(8, errCode, result.getExtra());
									sendSuarezCrashFile(8, errCode);
								}
								if (errCode == -1033 && result.getCode() < 0) {
									sendErrorOnetime(8, errCode, LICENSE, makeDateStringFromToday(result.getCode()));
								}
							}

							@Override
							public void done(int ret) {
								SDKLogger.normalLog(TAG, "update done. result: " + ret);
								// Codes 0 and 2 are not reported. Codes -1111 and -1033 are
								// already handled in onAuthResult, so only the remaining codes are
								// sent as errors here.
								if (ret != 0 && ret != 2 && ret != -1111 && ret != -1033) 
									AHLOHAClient.sendError(ENGINE_ID.UPDATER, 8, ret);
								commandManager.deleteCommand(ci4);
								// cv is opened before the root check, so the blocked start() can
								// return while the synchronous root check still runs on this
								// thread.
								cv.open();
								if (ret == 0 && RootChecker.getInstance() != null) {
									RootCheckElement checkElement = new RootCheckElement.RootCheckElementBuilder(getBaseContext()).addFlags(RootChecker.OPTION_INIT | 0x10).build();
									RootCheckInfo checkInfo = new RootCheckInfo();
									SDKLogger.normalLog(TAG, "hookiong result check, result: " + RootChecker.getInstance().startCheckSync(checkElement, checkInfo) +  " ruleID = " + checkInfo.getVersion());
								}
							}
						});

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							UpdateAsyncTask.getInstance().execute(LICENSE);
						} else {
							UpdateAsyncTask.getInstance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LICENSE);
						}

						SDKLogger.normalLog(TAG, "updating...");
						cv.block();
						commandManager.deleteCommand(ci3);
						return new Result(0); // ignore result
					}

					@Override
					protected int cancel() {
						// The flag is read once into loggable, so a later change by
						// cancel(boolean) cannot split the log's start from its end.
						boolean loggable = cmdLogLoggable;
						SDKCommandLog log = null; 
						if (loggable) {
							log = new SDKCommandLog(ENGINE_ID.UPDATER, true, 9);
							log.printStart();
						}
						CommandInfo ci3 = commandManager.createCommand(9);
						SDKLogger.normalLog(TAG, "cancel start.");
						int ret = -1;
						boolean throwned = false;
						try {
							Updater.this.checkEngineState();
							ret = MANAGER.cancel();
							SDKLogger.normalLog(TAG, "cancel result: " + ret);
							// A successful native cancel frees updateObject right away, so a new
							// update can be registered before done() runs.
							if (ret == 0)
								updateObject = null;
							// When SUarez is not running, the cancel returns -1, and the finally
							// block sends no error report for it.
							if (ret == SDKResultCode.RET_UP_CANCEL_FAIL_NOT_SZ_RUNNING) {
								return -1;
							}
							return ret;
						} catch (Throwable e) {
							SDKLogger.normalLog(TAG, "cancel error. " + e.toString());
							if (loggable) {
								log.printThrowable(e);
								log = null;
							}
							AHLOHAClient.sendException(ENGINE_ID.UPDATER, 9, e);
							throwned = true;
							throw e;
						} finally {
							if (loggable && log != null) { // do not check throwned
								log.printDone(ret);
							}
							if (!throwned && ret != 0 && ret != SDKResultCode.RET_UP_CANCEL_FAIL_NOT_SZ_RUNNING) {
								AHLOHAClient.sendError(ENGINE_ID.UPDATER, 9, ret);
							}
							commandManager.deleteCommand(ci3);
						}		
					}

					@Override
					protected void done(Result result) {
						updateObject = null;
						commandManager.deleteCommand(ci2);
						// A result of RET_CANCEL_WAITING is reported to the listener as a skipped
						// update with code RET_UP_CANCEL_DOWNLOAD and an empty UpdateResult.
						if (result.retValue == SDKResultCode.RET_CANCEL_WAITING) {
							cb.onSkipped(SDKResultCode.RET_UP_CANCEL_DOWNLOAD, new UpdateResult());
						}
					}
				};
				ret = workManager.register(updateWork);
				// updateObject is set only after registration succeeds. A duplicate registration
				// reaches the caller as RET_BUSY, like the early busy check.
				if (ret == 0) {
					updateObject = updateWork;
				} else if (ret == SDKResultCode.RET_DUPLICATION) {
					ret = SDKResultCode.RET_BUSY;
				}
			}

			return ret;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "update call error. " + e.toString());
			AHLOHAClient.sendException(ENGINE_ID.UPDATER, 8, e);
			throwned = true;
			throw e;
		} finally {
			if (!throwned && ret != 0) {
				AHLOHAClient.sendError(ENGINE_ID.UPDATER, 8, ret);
			}
			if (ret != 0) {
				commandManager.deleteCommand(ci2);
			}
			commandManager.deleteCommand(ci);
		}				
	}

	/**
	 * cancel method.
	 * Cancels the running update work and restores the SUarez configuration on success.
	 * @return 0 on success, negative value otherwise
	 */
	public int cancel() {
		// Returns -1 when no update work is held. Otherwise it returns the result of unregistering
		// the work. Only a zero result restores the conf files, and the restore copies from the
		// backup directory back into the working SUarez directory.
		int ret = -1;
		
		if(updateObject != null){
			ret = workManager.unregister(updateObject);
			if (ret == 0) {
				SDKLogger.debugLog(TAG, "restore suarez conf");
				backUpSuarezConf(WORKING_DIR_OF_SUAREZ_BU, WORKING_DIR_OF_SUAREZ);
			}
		}
		
		return ret;
	}

	/**
	 * The native detail value is sent as text after SZ. For example, an internal result of 7 gives
	 * the message SZ7.
	 */
	private static void sendSUarezUnknownErr(int commandID, int ret, int internalResult) {
		AHLOHAReport report = null;
		AHLOHAReport.Builder builder = new AHLOHAReport.Builder();
		builder.setFaultType(AHLOHAReport.FaultType.errorType);
		builder.setModuleID(ENGINE_ID.UPDATER);
		builder.setFuncID(commandID);
		builder.setErrID(ret);
		builder.setErrMsg("SZ"+internalResult);
		report = builder.build();
		AHLOHAClient.sendAHLOHAReport(report);
	}

	/**
	 * The report goes out only when no error-code file exists yet for this code, license and date,
	 * and creating that file succeeds. While the file remains, the same combination is therefore
	 * sent at most once.
	 */
	private static void sendErrorOnetime(int commandID, int ret, String license, String expireDate) {
		AHLOHAReport report = null;
		AHLOHAReport.Builder builder = new AHLOHAReport.Builder();
		builder.setFaultType(AHLOHAReport.FaultType.errorType);
		builder.setModuleID(3);
		builder.setFuncID(commandID);
		builder.setErrID(ret);
		builder.setErrMsg(license);
		report = builder.build(); 
		if(!AHLOHAClient.existsErrCodeFile(ERROR_HISTORY_DIR_PATH, report.getErrCode(), license, expireDate)){
			if(AHLOHAClient.createErrCodeFile(ERROR_HISTORY_DIR_PATH, report.getErrCode(),license, expireDate))
				AHLOHAClient.sendAHLOHAReport(report);
		}
	}
	
	/**
	 * return updater library version
	 * 
	 * @return version string of the updater library
	 */
	public String getUpdaterVersion() {
		CommandInfo ci = commandManager.createCommand(7);
		SDKLogger.normalLog(TAG, "getUpdaterVersion start.");
		
		String version = null;
		try {
			checkEngineState();
			Map<String, String> mapFileVersion = EngineRegistry.getEngineVersions(ENGINE_ID.UPDATER);
			// This returns null when the registry map holds no entry under LIB_NAME, for example
			// when setEngineInfo failed.
			version = mapFileVersion.get(LIB_NAME);
			SDKLogger.normalLog(TAG, "getUpdaterVersion done, result: " + version);
			return version;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "getUpdaterVersion error. " + e.toString());
			throw e;
		} finally {
			commandManager.deleteCommand(ci);
		}
	}

	/**
	 * return SUarez version
	 * 
	 * @return version string of SUarez
	 */
	public String getSuarezVersion() {
		CommandInfo ci = commandManager.createCommand(6);
		SDKLogger.normalLog(TAG, "getSuarezVersion start.");
		
		String version = null;
		try {
			checkEngineState();
			Map<String, String> mapFileVersion = EngineRegistry.getEngineVersions(ENGINE_ID.UPDATER);
			version = mapFileVersion.get(SUAREZ);
			SDKLogger.normalLog(TAG, "getSuarezVersion done, result: " + version);
			return version;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "getSuarezVersion error. " + e.toString());
			throw e;
		} finally {
			commandManager.deleteCommand(ci);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void setEngineInfo() {
		// A TreeMap keeps the file names sorted. When the native call returns a negative value,
		// the registry is left unchanged and no exception is thrown. On success the versions are
		// stored together with the latest MMSV build counter.
		TreeMap<String, String> mapFileVersion = new TreeMap<String, String>();
		CommandInfo ci = commandManager.createCommand(21);
		SDKLogger.normalLog(TAG, "setEngineInfo start.");
		
		try {
			checkEngineState();
			int ret = MANAGER.getFileVersions(mapFileVersion);
			if (ret < 0) {
				SDKLogger.normalLog(TAG, "setEngineInfo error, result: " + ret);
				return;
			} else {
				EngineRegistry.setEngineVersions(ENGINE_ID.UPDATER, mapFileVersion, 
						mmsvManager.getLatestBuildCounter(2));
			}
			SDKLogger.normalLog(TAG, "setEngineInfo done.");
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "setEngineInfo error. " + e.toString());
			throw e;
		} finally {
			commandManager.deleteCommand(ci);
		}
	}
	
	/* Get Private Values */
	protected static String[] getExclusionsFromReports() {
		return REPORT_EXCLUSION_DIRS;
	}
	
	/**
	 * These path helpers are static so that setContext can build a command record before any
	 * instance exists.
	 */
	protected static String getCommandHistoryPath(Context context) {
		return SDKContext.getCommnandLogDirectory(context) + File.separator + MODULE_DIR;
	}
	
	protected static String getCommandHistoryNativePath(Context context) {
		return SDKContext.getCommnandLogDirectory(context) + File.separator + NATIVE_MODULE_DIR;
	}
	
	protected static String getDebugLogPath(Context context) {
		return SDKContext.getDebugLogDirectory(context) + File.separator + MODULE_DIR;
	}
	
	/**
	 * The result is the external storage root, then TelsaRix/SUarez/, the package name and log/,
	 * ending with a separator.
	 */
	protected static String getSuarezLogPathInSdcard(Context context) {
		return Environment.getExternalStorageDirectory().getPath() + File.separator
				+ SDCARD_INTERNAL_PATH_OF_SUAREZ + context.getPackageName() + File.separator + "log/";
	}

	protected int setDebugOption() {
		return MANAGER.setDebugOption();
	}
	
	/**
	 * This clears both statics without unloading the native library. setContext uses it after a
	 * failed integrity check.
	 */
	static void destroy() {
		INSTANCE = null;
		MANAGER = null;
	}
	
	int getProductCode() {
		try {
			checkEngineState();
			int ret = MANAGER.getProductCode();
			SDKLogger.normalLog(TAG, "getProductCode done, " + ret); 
			return ret;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "getProductCode error. " + e.toString());
			throw e;
		} 
	}
	
	/**
	 * The flag is forced back to true afterwards. It therefore only changes the logging of an
	 * update-work cancel that runs during this call.
	 */
	int cancel(boolean loggable) {
		cmdLogLoggable = loggable;
		int ret = cancel();
		cmdLogLoggable = true;	// revert
		
		return ret;
	}
	
	/*
	 * Private Method 영역
	 */
	private int checkLicenseValidity(String license, String packageName) {
		checkEngineState(); 
		return MANAGER.checkLicenseValidity(license, packageName);
	}

	/**
	 * Throws IllegalStateException when there is no instance, when the context is locked, or when
	 * it is not runnable. The message includes the state in hex.
	 */
	private void checkEngineState() {
		if (INSTANCE == null) {
			throw new IllegalStateException("Updater was not initialized.");
		}

		if (isLocked() || !isRunnable()) {
			throw new IllegalStateException("Updater Context is not workRunnable. state: " + Integer.toHexString(getState()));
		}
	}
	
	/*
	 * Suarez Functions
	 */
	/**
	 * zipfile에서 모듈을 추출, working directory로 이동한다. 
	 * @param dir working directory
	 * @param archive asset path of the zip file
	 * @throws IOException 
	 */
	private void setupSuarez(String dir, String archive) throws IOException {
		InputStream is = null;
		FileOutputStream os = null;
		boolean isThrown = false;
		ZipInputStream zis = null;
		// mtime carries the last file entry's adjusted time into the copy below. Directory entries
		// never change it.
		long mtime = 0;	
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
		File dirFile = new File(dir);
		
		try {
			byte[] buff = new byte[1024];
			is = context.getAssets().open(archive);
			zis = new ZipInputStream(is);
			ZipEntry ze;
			int readSize;
			
			while ((ze = zis.getNextEntry()) != null) {
				String filename = dir + File.separator + ze.getName();
				File file = new File(filename);
				if (ze.isDirectory()) {
					if (!file.exists()) {
						if(!file.mkdirs())
							throw new IOException("Failed mkdirs("+filename+")");
					}
					continue;
				} else {
					mtime = ze.getTime();
					// The entry time is formatted as local wall-clock time and then parsed as if
					// its offset were +0900. On a device at offset +0000, the stored time ends up
					// nine hours earlier. If parsing fails, the raw zip time is kept.
					String ds = df1.format(new Date(mtime)) + " +0900";
					try {
						mtime = df2.parse(ds).getTime();
					} catch (ParseException e2) {}
				}
				
				// An existing file with the entry's length counts as current and is skipped
				// without comparing content, which keeps a second setup from rewriting extracted
				// files.
				if (file.exists() && file.length() == ze.getSize()) {
					zis.closeEntry();
					continue;
				}
				
				if (!file.getParentFile().exists()) {
					if(!file.getParentFile().mkdirs())
						throw new IOException("Failed mkdirs(" + filename + ")");
				}
					
				os = new FileOutputStream(file);
				long size = ze.getSize();
				long total = 0;
				while ((readSize = zis.read(buff)) != -1) {
					os.write(buff, 0, readSize);
					total += readSize;
				}
					
				// The byte count and the modification time are checked after the copy.
				// backUpSuarezConf and later setups compare length and mtime, so either one being
				// wrong would cause a needless copy.
				if(size != total)
					throw new IOException("Failed to copy file(" + filename + ")");
				if(!file.setLastModified(mtime))
					throw new IOException("Failed to set modified time(" + filename + ")");
				
				zis.closeEntry();
				os.close();
			}
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "setupSuarez error. " + t.toString());
			isThrown = true;
			throw t;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e2) {
				}
			}
			
			if (is != null) {
				try {
					is.close();
				} catch (IOException e2) {
				}
			}
			
			if (os != null) {
				try {
					os.close();
				} catch (IOException e2) {
				}
			}
			
			// On any failure, the whole working directory is deleted, including files that an
			// earlier call extracted into the same directory.
			if (isThrown) {
				if(dirFile.exists()){
					SDKUtils.delete(dirFile);
				}
			}
		}
	}

	/**
	 * The command directory is always recreated empty, while an existing dump directory is kept.
	 * mkdir creates no parents, and any exception is only printed.
	 */
	private void createSuarezCmdAndDumpDir(){
		try{
			File cmdSuarezDir = new File(WORKING_DIR_OF_SUAREZ_CMD); 
			if(cmdSuarezDir.exists()){
				SDKUtils.delete(cmdSuarezDir);
				cmdSuarezDir.mkdir();
			}else{
				cmdSuarezDir.mkdir();
			}
			
			File dumpSuarezDir = new File(WORKING_DIR_OF_SUAREZ_DUMP); 
			if(dumpSuarezDir.exists()){
				return;
			} else {
				dumpSuarezDir.mkdir();
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The method runs in both directions: working to backup in the constructor, and backup to
	 * working in cancel(). A listed file is copied only when the target is missing or differs in
	 * length or mtime. The source mtime is then set on the target, so the next comparison finds
	 * them equal. Missing sources are skipped.
	 */
	private void backUpSuarezConf(String dir, String backUpDir)
	{
		byte[] buff = new byte[1024];
		FileInputStream is = null;
		FileOutputStream os = null;
		boolean isThrown = false;
		try{
			File file = new File(backUpDir);
			if(!file.exists()){
				if(!file.mkdirs())
					throw new IOException("Failed mkdirs(" + backUpDir + ")");
			}
			for(String suarezConfFile : SUAREZ_CONF_FILES){
				String filename = dir + File.separator + suarezConfFile;
				String backUpFilename = backUpDir + File.separator + suarezConfFile;
				File srcSuarezConfFile = new File(filename);
				File backUpSuarezConfFile = new File(backUpFilename); 
				if(!srcSuarezConfFile.exists())
					continue;
				long srcSuarezConfFileLength = srcSuarezConfFile.length();
				long backUpSuarezConfFileLength = backUpSuarezConfFile.length();
				long srcSuarezConfMTime = srcSuarezConfFile.lastModified();
				long backUpSuarezConfMTime = backUpSuarezConfFile.lastModified();

				if(!backUpSuarezConfFile.exists() || 
						srcSuarezConfFileLength != backUpSuarezConfFileLength || 
						srcSuarezConfMTime != backUpSuarezConfMTime)
				{
					if(!backUpSuarezConfFile.getParentFile().exists())
						if(!backUpSuarezConfFile.getParentFile().mkdirs())
							throw new IOException("Failed mkdirs(" + backUpFilename + ")");
					is = new FileInputStream(srcSuarezConfFile);
					os = new FileOutputStream(backUpSuarezConfFile);
					int readSize;
					long total = 0;
					while ((readSize = is.read(buff)) != -1) {
						os.write(buff, 0, readSize);
						total += readSize;
					}
					if(srcSuarezConfFileLength != total)
						throw new IOException("Failed to copy file(" + backUpFilename + ")");
					if(!backUpSuarezConfFile.setLastModified(srcSuarezConfMTime))
						throw new IOException("Failed to set modified time(" + backUpFilename + ")");
					SDKUtils.close(is);
					is = null;
					SDKUtils.close(os);
					os = null;
				}

			}

		}catch(Exception e){
			isThrown = true;
			e.printStackTrace();
		}finally{
			SDKUtils.close(is);
			SDKUtils.close(os);
			// On any failure of a backup, every listed file under backUpDir is deleted. A failed
			// restore from cancel(), whose backUpDir is the working SUarez directory, deletes
			// nothing there, so the engine keeps its conf files.
			if(isThrown && !backUpDir.equals(WORKING_DIR_OF_SUAREZ)){
				for(String suarezConfFile : SUAREZ_CONF_FILES){
					String backUpFilename = backUpDir + File.separator + suarezConfFile;
					File backUpSuarezConfFile = new File(backUpFilename);
					if(backUpSuarezConfFile.exists()){
						SDKUtils.delete(backUpSuarezConfFile);
					}
				}
			}
		}
	}

	/*
	 * Copy Function
	 */
	private void copyFileFromUnderscore(File srcFile, File destFile) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean isThrown = false;

		try {
			long srcMTime;
			if (!srcFile.exists())
				throw new IOException("Underscore file is not exists");

			srcMTime = srcFile.lastModified();
			if (destFile.exists() && destFile.lastModified() == srcMTime && destFile.length() == srcFile.length()) {
				return;
			}
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(destFile);
			if(!SDKUtils.copyStream(fis, fos))
				throw new IOException("Failed to copy file");
			if(!destFile.setLastModified(srcMTime))
				throw new IOException("Failed to set modified time");
			fis.close();
			fos.close();
		} catch(IOException e) {
			isThrown = true;
			throw e;
		} finally {
			if (fis != null) {
				fis.close();
			}

			if (fos != null) {
				fos.close();
			}

			if (isThrown && destFile.exists()) {
				SDKUtils.delete(destFile);
			}
		}

	}
	
	/**
	 * An IllegalArgumentException from the asset copy is rethrown as IOException, so the
	 * constructor reports it through its declared exceptions.
	 */
	private void copyCodeProd() throws IOException {
		String codeProdPath = context.getFilesDir() + WORKING_DIR_OF_ENGINE + CODE_PROD_NAME;
		try {
			SDKUtils.copyFromAsset(context, ASSET_INTERNAL_PATH_OF_CODE_PROD, codeProdPath, 0);
		} catch (IllegalArgumentException e) {
			throw new IOException("code.prod file copy failed");
		}
	}

	/*
	 * Control Task functions
	 */
	private void waitTask(PrePendingTask task) {
		if (task == null) {
			return;
		}

		CountDownLatch lock = task.getLock();
		if (lock == null || lock.getCount() == 0) {
			return;
		}

		try {
			lock.await();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}	

	/*
	 * Suarez Dump function
	 */
	
	private int sendSuarezCrashFile(final int commandID, final int ret) {
		// The crash file is built and sent on a background task. A report is sent only when the
		// file was made, sending is available from MMSV, and fewer than five reports have gone
		// out.
		return new PendingTaskRunner().execute(null, new PendingTaskRunner.BackgroundTask() {
			@Override
			public int runInBackground() {
				int error = makeSuarezCrashFile(commandID, ret);
				
				if (error == 0) {
					if (mmsvManager.getSuarezCrashSendAvailability() && SUAREZ_CRASH_FILE_SEND_NUM < 5) { 
						SUAREZ_CRASH_FILE_SEND_NUM++; 
						error = suarezCrashClient.sendCrashReport();
					}
				}
				
				return error;
			}
			 
			@Override
			public void onComplete(int result) {
			}

		}, null);
	}
	
	/**
	 * Exactly one command file must remain in the command directory. Any other count deletes all
	 * of them and gives -1. That file is consumed before the logcat match, so a failed match still
	 * removes it.
	 */
	private int makeSuarezCrashFile(int commandID, int ret) {
		File cmdPathFile = new File(WORKING_DIR_OF_SUAREZ_CMD);
		int packedSuarezErrCode = 0;
		String appID = "";
		long requestTime;
		int processID;
		int threadID;

		if (!cmdPathFile.exists() && !cmdPathFile.isDirectory()) {
			cmdPathFile.delete();
			return -1;
		}

		File[] files = cmdPathFile.listFiles(SDKCommandManager.commandFileFilter);
		if (files.length != 1) {
			for (File f : files) {
				SDKUtils.delete(f);
			}
			return -1;
		} else {
			// 1. create an errcode of SUarez packed format
			packedSuarezErrCode = ((commandID & 0xff) << 16) | ((AHLOHAReport.FaultType.errorType | ENGINE_ID.UPDATER) << 24)
					| (ret & 0xffff);
			// 2. get android id
			appID = MetadataManager.getString(MetadataManager.ID.METADATA_ID_ANDROID_ID);
			if (appID == null) {
				return -1;
			}
			
			// 3. get pid, tid and creation time of command
			CommandInfo info = SDKCommandManager.loadCommandInfo(files[0]);
			if (info == null) {
				return -1;
			}
			processID = info.processID;
			threadID = info.threadID;
			requestTime = info.requestTime;
			
			files[0].delete();
			
			// 4. matching with logcat info((pid + tid))
			if (matchLogCatCrashInfo(processID, threadID)) {
				// 5. if successfully matched, create the crash file
				return makeCrashFile(WORKING_DIR_OF_SUAREZ_DUMP, packedSuarezErrCode, appID, requestTime);
			}
			
		}
		
		return -1;
	}
	
	private boolean matchLogCatCrashInfo(int pid, int tid) {
		// pid tid 검색				
		Pattern p = Pattern.compile("\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.\\d{3}\\s+(\\d+)\\s+(\\d+).*Fatal signal.*");
		// A pid or tid of 0 never counts as a match, so a command record without ids cannot select
		// an unrelated crash.
		if (pid == 0 || tid == 0) {
			return false;
		}
		
		InputStream is 			= null;
		InputStreamReader isr 	= null;
		BufferedReader br		= null;
		Matcher matcher			= null;
		Process process			= null;
		try {
			// The logcat dump is filtered to fatal level. The first line matching both ids returns
			// true, and read errors are printed and give false.
			process = Runtime.getRuntime().exec("logcat -v threadtime -d *:F");
			is = process.getInputStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String line;
			
			while ((line = br.readLine()) != null) {
				matcher = p.matcher(line);
				if (matcher.matches()) {
					int target_pid = Integer.parseInt(matcher.group(1));
					int target_tid = Integer.parseInt(matcher.group(2));
					if (target_pid == pid && target_tid == tid) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SDKUtils.close(is);
			SDKUtils.close(isr);
			SDKUtils.close(br);
			if (process != null) {
				process.destroy();
			}
		}
		return false;
	}

	private int makeCrashFile(String filePath, int packedSuarezErrCode, String appID, long creationTime) {
		File file;
		File[] files;
		SimpleDateFormat formatter = new SimpleDateFormat("MM-ddHH:mm:ss.SSS", Locale.US);
		
		try {
			if (filePath == null || packedSuarezErrCode == 0 || appID == null || creationTime == 0) {
				return SDKResultCode.RET_INVALID_PARAM;
			}
			
			file = new File(filePath);
			if (!file.exists() && !file.isDirectory()) {
				file.delete();
				return -1;
			}
			
			// Old dumps are removed first, so the dump directory holds at most the one crash file
			// written below.
			files = file.listFiles();
			if (files.length != 0) {
				for (File f : files) {
					SDKUtils.delete(f);
				}
			}
			
			// create crash file 
			String timeStamp = formatter.format(new Date(creationTime));
			// The name joins the packed code, the Android id without its first two characters, and
			// the command time. For example, 123, abcdef and 5000 give 123_cdef_5000.
			String crashLogFilename = String.format(Locale.US, "%d_%s_%d", packedSuarezErrCode, appID.substring(2), creationTime);
			// logcat writes fatal lines since the command's time, formatted as MM-ddHH:mm:ss.SSS,
			// into the named file inside filePath.
			String cmd = String.format(Locale.US, "logcat -f %s%s -t %s *:F", filePath, crashLogFilename, timeStamp);
			Process process = Runtime.getRuntime().exec(cmd);
			// A logcat that ends with an error status has made no crash file.
			if (process.waitFor() != 0) {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure after the argument checks is printed and gives -1, so no report is sent.
			return -1;
		}
		return 0;

	}
	
    /**
     * make date string from system date
     *
     * @param date number of days to add to today
     * @return date string is like "yyyyMMdd"
     */
    private String makeDateStringFromToday(int date) {
    	try {
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",
    				Locale.US);
    		Calendar cal = Calendar.getInstance();
    		cal.add(Calendar.DAY_OF_MONTH, date);
    		return dateFormat.format(cal.getTime());
    	} catch (Throwable t) {
    		SDKLogger.normalLog(TAG, "makeDateStringFromToday fail : " + t.getMessage());
    	}

    	return null;
    }
    
	/**
	 * The option passes when the network type is at least the option value. With option 1, type 0
	 * fails and type 1 passes. With option 0, both pass.
	 */
	private boolean isValidNetworkOption(int networktype, int userNetworkOpt) {
		if(networktype >= userNetworkOpt)
			return true;
		return false;
	}

	@Override
	protected String getModuleName() {
		return TAG;
	}
	
	public static class SERIAL_ENCODING {
        public static final int NONE                          = 0; 
        public static final int ENCODING                      = 1;
    }
	
	public static class UPDATE_SERVER {
        public static final int CUSTOM_SERVER                 = 0; 
        public static final int DEFUALT_SERVER                = 1;
    }
	
	public static class UPDATE_STEP {
        public static final int AUTHENTICATION                = 1; 
        public static final int FILE_DOWNLOAD                 = 2;
        public static final int FILE_CHANGE                   = 3;
    }

	public static class AUTHENTICATION_RESULT {
		public static final int AUTH_PARAM_ERROR					= -1; 
		public static final int AUTH_FAILED                               = 2;
		public static final int AUTH_NORMAL_LICENSE				= 52;
		public static final int AUTH_UNREGISTERED_LICENSE			= 51;
		public static final int AUTH_LEFT_A_LITTLE				= 53;
		public static final int AUTH_EXPIRED_AND_TERM_OF_SERVICE_30_DAYS	= 54;
		public static final int AUTH_EXPIRED_COMPLETELY			= 55;
		public static final int AUTH_REGISTER_EXCEEDED			= 81;
		public static final int AUTH_REGISTER_DELETED				= 82;
	}
    
	/**
	 * The OPT values are the option side of isValidNetworkOption. TYPE_OTHERS has the same value
	 * as NETWORK_NOT_CONNECTED.
	 */
	public static class NETWORK_OPTION {
		public static final int OPT_MOBILE_OR_WIFI                       	= 0;
		public static final int OPT_WIFI                                         	= 1;
        public static final int TYPE_OTHERS                 			   			= -1;
    }
}
