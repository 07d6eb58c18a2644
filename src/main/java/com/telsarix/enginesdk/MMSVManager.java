package com.telsarix.enginesdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MMSVManager{

	// ILT/EA app version value got from package name matching table
	public final static int INTERNAL_APP = 1;
	// ILT app version value got from external app company matching table
	public final static int EXTERNAL_APP = 2;	
	// mmsv file name
	public final static  String MMSV_FILE = "mmsv.ini";
	
	// lock file name of sandbox
	private final static String LOCK_FILE = MMSV_FILE+".lck";

	// file path of engine package in assets
	private static final String MMSV_ASSETS_PATH = "telsarix/engine/mmsv.ini";

	// LATEST_ENGINE section key and properties key
	// public and private but integral data keys can be read only
	private final static String LATEST_ENGINE_SECTION = "LATEST_ENGINE_VERSION";
	private final static String ENGINE_VERSION_KEY = "version";

	// SUPPORTED_API_LEVEL section key and properties key
	// public and private but integral data keys can be read only
	private final static String MIN_API_SECTION = "MIN_SDK_INT";
	private final static String MAX_API_SECTION = "MAX_SDK_INT";

	// EARLY_ADOPTER section key and properties key
	// public and private but integral data keys can be read only
	private final static String EARLY_ADOPTER_SECTION = "EARLY_ADOPTER";
	private final static String PERCENTAGE_KEY = "PERCENTAGE";
	private final static String EXPIRATION_KEY = "EXPIRATION";

	// SUAREZ_CRASH_LOG section key and properties key
	// public and private but integral data keys can be read only
	private final static String SUAREZ_CRASH_LOG_SECTION = "SUAREZ_CRASH_LOG";
	private final static String ACTIVATION_KEY = "activation";
	private final static String PACKAGES_KEY = "packages";
	private final static String RATIO_KEY = "ratio";
	private final static int ACTIVATION_VALUE_ON = 1;

	// INSIDE_LIVE_TEST key and properties key
	// public and private but integral data keys can be read only
	private final static String INSIDE_LIVE_TEST_SECTION = "INSIDE_LIVE_TEST";
	private final static String EXTERNAL_INSIDE_LIVE_TEST_SECTION = "EXTERNAL_INSIDE_LIVE_TEST";

	// delimiter of MI properties value 
	private final static String ENGINE_TOKENIZER = ",";
	// expiration date format
	private final static String EXPIRATION_DATE_REGEX = "\\d{8}";
	private final static String EXPIRATION_DATE_PATTERN = "yyyyMMdd";

	private static String PACKAGE_NAME = null;
	// tag for log message
	private static final String TAG = "MMSVManager";

	private final int EMPTY = 0;

	// variables for API level
	private SparseIntArray minAPILevels = null;
	private SparseIntArray maxAPILevels = null;

	// variables for latest engine version build counter
	private SparseIntArray latestBuilds = null;

	// variables for verify MI file
	private SDKVerify verifier = null;
	private boolean isShared = false;
	private long modifiedTime = 0; 

	// variables for mmsv file
	private HashMap<String, Properties> mmsvData = null;
	private String mmsvPath;

	// variables for sandbox 
	private String sandBoxDirectory; // path of sandbox
	private String sandBoxMMSVPath;
	private String sandBoxMMSVLockPath; // path of sandbox lock file

	// variables for INSIDE_LIVE_TEST
	private IniFileReader iniParser = null;
	private String insideLiveTestExpDate = null;
	/**
	 * -18 stays until an ILT table lists this package.
	 */
	private int insideLiveTestAppVersion = -18;
	private int insideLiveTestAppCategory = 0;
	private HashMap<String, Integer> internalAppInfoMap = null;

	// variables for EARLY_ADOPTER
	private String earlyAdopterExpDate = null;
	private int earlyAdopterPercentage = 0;

	// variables for SUAREZ_CRASH_LOG
	private boolean suarezCrashAvailability = false;


	////////////////////
	// public methods //
	////////////////////

	/**
	 * return a new MMSVManager instance for shared mmsv object.<br/>
	 * return null if shared mmsv.ini does not exist or is invalid.<br/> 
	 * @param context a valid context instance
	 * @return a MMSVManager instance for shared mmsv object
	 */
	public static MMSVManager getSharedInstance(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}
		MMSVManager manager = null;

		try {
			manager = new MMSVManager(context, true);
		} catch (FileNotFoundException e) { // probably not shared yet
			return null;
		} catch (Throwable e) {
			// validation failed...
			e.printStackTrace();
			return null;
		}

		return manager;
	}


	/**
	 * return a singleton MMSVManager instance<br/>
	 * before call this method, the method initialize should be called.<br/> 
	 * @return a singleton MMSVManager instance
	 */
	public static MMSVManager getInstance() {
		return INSTANCE;
	}


	/**
	 * return minimum supported android api level<br/>
	 * this method was mainly used internally to check minimum requirements for usage of engine.<br/>
	 * @param engineIndex engine index
	 * @param latestBuild latest build counter of engine
	 * @return minimum supported android api level
	 * @throws IllegalArgumentException When argument is invalid.
	 */
	int getSupportedMinAPILevel(final int engineIndex, final int latestBuild) {
		// Only engine indexes 0 to 2 exist. The build counter must be positive.
		if(engineIndex < 0 || engineIndex >= 3 || latestBuild <= 0 ) {
			throw new IllegalArgumentException("Invalid parameter.");
		}
		
		synchronized(MMSVManager.class) {
			// EMPTY doubles as the "not cached" marker, because SparseIntArray.get returns 0 for a
			// key that was never put.
			// A cleared instance (minAPILevels null) goes to setMinAPILevel, which throws
			// IllegalStateException for it.
			if(minAPILevels == null || minAPILevels.get(engineIndex) == EMPTY) {
				return setMinAPILevel(engineIndex, latestBuild);
			}
			return minAPILevels.get(engineIndex);
		}
	}


	/**
	 * return maximum supported android api level<br/>
	 * this method was mainly used internally to check maximum requirements for usage of engine.<br/> 
	 * @param engineIndex engine index
	 * @param latestBuild latest build counter of engine
	 * @return maximum supported android api level
	 * @throws IllegalArgumentException When argument is invalid.
	 */
	int getSupportedMaxAPILevel(final int engineIndex, final int latestBuild) {
		if(engineIndex < 0 || engineIndex >= 3 || latestBuild <= 0 ) {
			throw new IllegalArgumentException("Invalid parameter.");
		}
		
		synchronized(MMSVManager.class) {
			if(maxAPILevels == null || maxAPILevels.get(engineIndex) == EMPTY) {
				return setMaxAPILevel(engineIndex, latestBuild);
			}
			return maxAPILevels.get(engineIndex);
		}
	}


	/**
	 * return latest(downloaded) build counter of engine <br/>
	 * this method was mainly used for outside of engine SDK.<br/> 
	 * @param engineIndex engine index
	 * @return latest(downloaded) build counter of engine
	 * @throws IllegalArgumentException When argument is invalid.
	 * @throws IllegalStateException When latest build counter was not set.
	 */
	int getLatestBuildCounter(int engineIndex) {
		// EMPTY here means LATEST_ENGINE has not been parsed, or the instance was cleared.
		if(engineIndex < 0 || engineIndex >= 3 ) {
			throw new IllegalArgumentException("Invalid parameter.");			
		}
		synchronized(MMSVManager.class) {
			if(latestBuilds == null || latestBuilds.get(engineIndex) == EMPTY)
				throw new IllegalStateException("Did not set latest engine build counter.");
			else 
				return latestBuilds.get(engineIndex);
		}		
	}

	/**
	 * update mmsv object for next time use. update may be failed.<br/>
	 * @return 0 on success</br>
	 * 		   -1 otherwise
	 */
	int update() {
		try{
			// The getters read the caches under the class lock, so the re-parse that clears
			// them takes it too.
			synchronized(MMSVManager.class) {
				parseMMSV();
			}
		} catch (Throwable e) {		
			e.printStackTrace();
			return -1;
		}

		// reach here, success
		return 0;
	}


	/**
	 * share mmsv.ini to sandbox directory<br/>
	 * check whether the same mmsv.ini is already shared before sharing it.<br/>
	 * @param context a valid context instance
	 * @return 0 on success</br>
	 * 		   2 when already shared</br>
	 * 		   -18 when this instance is a shared one</br>
	 * 		   -26 when permission denied</br>
	 * 		   -11 when sandbox directory cannot be created</br>
	 * 		   -252 when copy is not complete</br>
	 * 		   -1 on other errors
	 */
	public int share(Context context){
		if(isShared == true){
			// A shared instance reads the sandbox file itself, so it has nothing to copy.
			return -18;
		}

		if (!isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			SDKLogger.normalLog(TAG, "Cannot share mmsv.ini. Permission denied - write external storage.");
			return -26;
		}

		FileInputStream in = null;
		FileOutputStream out = null;
		RandomAccessFile locker = null;

		FileChannel srcCh = null;
		FileChannel desCh = null;

		int result = -1;

		try {
			File folderMMSV = new File(sandBoxDirectory);

			// The second exists() covers another process creating the directory between the first
			// check and mkdirs.
			if (!folderMMSV.exists()
					&& !folderMMSV.mkdirs()
					&& !folderMMSV.exists()) {
				// Just let mmsv not shared status
				SDKLogger.normalLog(TAG, "Cannot make directory for sharing.");

				return -11;
			}

			// The lock file lives in the sandbox directory, so the directory must exist before it
			// is opened. The lock serializes share and deleteFile across processes and is released
			// when locker is closed in finally.
			locker = new RandomAccessFile(sandBoxMMSVLockPath, "rw");
			locker.getChannel().lock();

			// Signed data is compared under the lock, so a matching copy is never overwritten.
			if( isAlreadyShared() ) {
				SDKLogger.normalLog(TAG, "Already shared mmsv.ini." );
				return 2;
			}

			in = new FileInputStream(mmsvPath);

			out = new FileOutputStream(sandBoxMMSVPath);
			srcCh = in.getChannel();
			desCh = out.getChannel();

			long sizeMMSV = srcCh.size();
			long sizeTransferred = desCh.transferFrom(srcCh, 0, sizeMMSV);

			// transferFrom may move fewer bytes than requested. A short copy is reported as -252.
			if(sizeTransferred == sizeMMSV){
				SDKLogger.normalLog(TAG, "Success to share mmsv.ini.");
				result = 0;
			} else {				
				SDKLogger.normalLog(TAG, "Fail to share mmsv.ini." + " transferred: "+sizeTransferred);
				result = -252;
			}
		} catch (Throwable th) {
			SDKLogger.normalLog(TAG, th.toString());
		} finally {
			SDKUtils.close(in);
			SDKUtils.close(out);
			SDKUtils.close(srcCh);
			SDKUtils.close(desCh);
			SDKUtils.close(locker);
		}

		// The partial copy is removed so it is not later read as a shared mmsv.ini.
		if(result == -252) {
			try{ // remove incomplete file
				new File(sandBoxMMSVPath).delete();
			} catch(Throwable th) {
				// this error ignore.
			}
		}

		return result;
	}


	/**
	 * return percentage value got from early adopter calculation.
	 * @return percentage value 
	 */
	public int getEarlyAdopterPercentage(){
		return earlyAdopterPercentage;
	}


	/**
	 * return expiration date value of EA.
	 * @return expiration date value of EA 
	 */
	public String getEarlyAdopterExpiration(){
		return earlyAdopterExpDate;
	}


	/**
	 * return version value got from ILT matching table.
	 * @return version number value for ILT/EA app
	 */
	public int getInsideLiveTestApplication(){
		return insideLiveTestAppVersion;
	}


	/**
	 * return expiration date value of ILT.
	 * @return expiration date value or null
	 */
	public String getInsideLiveTestExpiration() {
		return insideLiveTestExpDate;
	}

	/**
	 * return application category for ILT/EA.
	 * return value is internal application or external application.
	 * error code (under 0) will be returned when error is occurred 
	 * @return application category or negative error code
	 */
	public int getAppCategoryInfo(){
		return insideLiveTestAppCategory;
	}


	/**
	 * return a hash map about allowed application packages for ILT/EA.
	 * hash map has package name and version pair.
	 *  
	 * @return a hash map about allowed application packages or null
	 */
	public HashMap<String, Integer> getInteranlAppInfo() {
		return internalAppInfoMap;
	}


	/**
	 * return SuarezCrash Send Availability value.
	 * 
	 * @return true if SuarezCrash Sending is available
	 *         otherwise false
	 */
	public boolean getSuarezCrashSendAvailability() {
		return suarezCrashAvailability;
	}

	/**
	 * return true if date is passed of local time</br>
	 * return false if otherwise or exception occurred.
	 * @param date expiration date (format "yyyyMMdd")
	 * @return true if date is passed of local time
	 * @throws IllegalArgumentException if date is null.
	 */
	public boolean isExpired(String date) {
		if(date == null) {
			throw new IllegalArgumentException("date cannot be null.");
		}
		
		try{
			SimpleDateFormat formatter = new SimpleDateFormat(EXPIRATION_DATE_PATTERN, Locale.getDefault());
			Date expDate = formatter.parse(date);

			// Formatting and re-parsing "now" cuts it to midnight, so the expiration day itself is
			// not expired. Expiry starts on the next day.
			String nowString = formatter.format(new Date()); 
			Date nowDate = formatter.parse(nowString);

			long nowDateMillis = nowDate.getTime();
			long expDateMillis = expDate.getTime();
			
			if(nowDateMillis > expDateMillis)
				return true;
			else
				return false;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * delete a shared mmsv file<br/>
	 * @return 0 on success</br>
	 * 		   -1 on error</br>
	 * 		   -18 when this instance is not a shared one</br>
	 * 		   -23 when mmsv contents is changed</br>
	 * 		   -26 when permission denied</br>
	 * 		   -11 when file cannot be deleted</br>
	 * 		   2 when mmsv does not exist
	 */
	public int deleteFile(Context context){
		if(isShared != true) { // not using this instance for sharing
			return -18;	
		}

		int ret = -1;

		RandomAccessFile locker = null;

		File file = null;

		try {
			locker = new RandomAccessFile(sandBoxMMSVLockPath, "rw");
			locker.getChannel().lock();

			file = new File(sandBoxMMSVPath);

			// Existence is checked before permission, so a missing file reports 2 even when the
			// permission is not granted.
			if( file.exists() == false ) {
				ret = 2;
			} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
					&& !isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ret = -26;
			} else if( modifiedTime != file.lastModified() ) { // check integrity
				ret = -23;
			} else if( file.delete() == false ) {
				ret = -11;
			} else {
				ret = 0;
			}
		} catch(Throwable th){
			SDKLogger.normalLog(TAG, "Shared mmsv.ini cannot be deleted. This error ignored.");
		} finally {
			SDKUtils.close(locker);
		}

		return ret;
	}

	/**
	 * clear all data of this MMSVManager instance.<br/>
	 */
	public void close() {
		clear();
	}




	/**
	 * initialize a singleton MMSVManager instance<br/>
	 * @param sdkContext sdk context
	 * @throws IntegrityException if integrity of mmsv.ini has problems.
	 * @throws IOException if cannot create or update a local mmsv.ini file. 
	 */
	static void initialize(SDKContext sdkContext) throws SDKVerify.IntegrityException, IOException {
		if ( sdkContext == null )
			throw new IllegalArgumentException("context cannot be null.");

		// This is double-checked locking on the volatile INSTANCE, so only one instance is ever
		// constructed.
		if ( INSTANCE == null ) {
			synchronized(MMSVManager.class) {
				if ( INSTANCE == null ) {
					Context context = sdkContext.getBaseContext();
					// PACKAGE_NAME must be set before the constructor, because parsing matches it
					// against the ILT and SuarezCrash tables.
					PACKAGE_NAME = context.getPackageName();
					INSTANCE = new MMSVManager(context, false);
				}
			}
		}
	}


	/**
	 * destroy a singleton MMSVManager instance<br/>
	 */
	void destroy() {
		synchronized(MMSVManager.class) {
			clear();
			INSTANCE = null;			
		}

	}


	/////////////////////
	// private methods //
	/////////////////////

	/**
	 * singleton MMSVManager class
	 */
	private static volatile MMSVManager INSTANCE;

	
	/**
	 * constructor<br/>
	 * @param shared if true, this MMSVManager is used for sharing mmsv.
	 * @throws IntegrityException if integrity of mmsv.ini has problems.
	 * @throws IOException if cannot create or update a local mmsv.ini file. 
	 */
	private MMSVManager(Context context, boolean shared) throws SDKVerify.IntegrityException, IOException {
		verifier = new SDKVerify();
		iniParser = new IniFileReader();		

		minAPILevels = new SparseIntArray(3);
		maxAPILevels = new SparseIntArray(3);

		latestBuilds = new SparseIntArray(3);

		// set sandbox directory from recommended directory
		this.sandBoxDirectory = SDKContext.getWorkingExternalDirectory(context) + "/TelsaRix/MSDK/ILT/";

		this.sandBoxMMSVPath = this.sandBoxDirectory + MMSV_FILE;
		this.sandBoxMMSVLockPath = this.sandBoxDirectory + LOCK_FILE;

		try{
			// A shared instance reads the sandbox copy as it is. Only the local instance refreshes
			// its file from assets.
			if(shared == true){ 
				this.isShared = true;
				mmsvPath = this.sandBoxMMSVPath;
			} else { 
				this.isShared = false;
				mmsvPath = SDKContext.getWorkingDirectory(context) + MMSV_FILE;				
				patchMMSV(context);
			}

			File mmsv = new File(mmsvPath);
			if(!mmsv.exists()) throw new FileNotFoundException();

			// set mmsv file modified time for remember.
			modifiedTime = mmsv.lastModified();

			// update mmsv.ini data for the first start
			parseMMSV();

		} catch(FileNotFoundException e) {
			SDKLogger.normalLog(TAG, "Cannot found mmsv.ini, shared: "+shared);
			clear();
			throw e;
		} catch(Throwable th){
			SDKLogger.normalLog(TAG, "mmsv.ini error, "+th.toString());
			clear();
			throw th;
		}
	}


	private void patchMMSV(Context context) throws IOException {
		File mmsv = new File(mmsvPath);

		// update local mmsv.ini file if mmsv.ini has been changed
		// if we don't have local mmsv.ini yet, create one

		if(EngineMeta.getFileMtime(MMSV_ASSETS_PATH) > mmsv.lastModified()) {	

			mmsv.delete();

			int result = SDKUtils.copyFromAsset(context, MMSV_ASSETS_PATH, mmsvPath, EngineMeta.getFileMtime(MMSV_ASSETS_PATH));

			if(result != 0) {
				// reach here, not good. Fail to patch file?
				throw new IOException("Cannot copy mmsv.ini from assets.");
			}
		}
	}


	/**
	 * read the file to update MMSVManager object for next time use.<br/>
	 * @throws IntegrityException if integrity of mmsv.ini has problems.
	 * @throws IOException if cannot read mmsv.ini file. 
	 */
	private synchronized void parseMMSV() throws SDKVerify.IntegrityException, IOException {

		// check integrity of MI file
		if(!verifier.verifyFiles(new String[]{mmsvPath})) {
			throw new SDKVerify.IntegrityException("mmsv.ini integrity check has failed.");
		}

		// check mmsv.ini integrity

		int signature = verifier.getSignatureStartOffset(mmsvPath);

		if(signature <= 0) throw new SDKVerify.IntegrityException("cannot find signature mmsv.ini or empty contents.");		

		// need clear all context of mmsv before read mmsv.ini
		minAPILevels.clear();
		maxAPILevels.clear();
		latestBuilds.clear();

		if(mmsvData != null) mmsvData.clear();

		// read mmsv.ini
		mmsvData = iniParser.readFile(mmsvPath, signature);

		if(mmsvData == null) {
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini data format.");
		}

		// LATEST_ENGINE is required and is read first. The later sections may be absent. Any
		// exception stops the remaining sections from being set.
		setLatestBuilds();
		setInsideLiveTest();
		setEarlyAdopter();
		setSuarezCrashLog();
	}


	/**
	 * set latestBuilds variable by reading mmsv.ini data(mmsvData)<br/>
	 * @throws InvalidPropertiesFormatException if mmsv.ini has invalid content.
	 */
	private void setLatestBuilds() throws InvalidPropertiesFormatException{

		Properties p = null;
		p = mmsvData.get(LATEST_ENGINE_SECTION);

		if(p == null) { // if we have no such section.
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini LATEST_ENGINE_SECTION");

		} else { // if we have data

			String build = p.getProperty(ENGINE_VERSION_KEY);		

			String[] buildArr = build.split(ENGINE_TOKENIZER);

			// At least three counters are needed, one per engine index 0 to 2. Extra entries are
			// ignored.
			if(buildArr.length < 3) 
				throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Insufficient latest engine. "+build);

			String buildCounter = null;
			int index = 0;

			try {
				for(; index < 3; index++) {
					buildCounter = buildArr[index].trim();
					latestBuilds.put(index, Integer.parseInt(buildCounter));
				}
			} catch(Throwable th) {
				th.printStackTrace();
				// The index in the message is the engine slot that failed to parse.
				throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid latest engine build counter, engine: "
						+index+", "+buildCounter);
			}
		}
	}


	/**
	 * set insideLiveTest variable from mmsv.ini data by reading mmsv.ini data(mmsvData)<br/>
	 * @throws InvalidPropertiesFormatException if mmsv.ini has invalid content.
	 */
	private void setInsideLiveTest() throws InvalidPropertiesFormatException{

		HashMap<String, Properties> mmsvData = this.mmsvData;
		Properties prop = mmsvData.get(INSIDE_LIVE_TEST_SECTION);
		Set<String> keys = null;

		// Defaults are restored on every parse. The category stays -231 when neither table lists
		// this package.
		this.insideLiveTestAppVersion = -18;
		this.insideLiveTestExpDate = null;
		this.internalAppInfoMap = new HashMap<String, Integer>();
		this.insideLiveTestAppCategory = -231;

		if(prop == null) {
			// reach here is not an error.
			// do nothing.
			return;

		} else { // set Inside Live Test expiration value
			String insideLiveTestExpDate = prop.getProperty(EXPIRATION_KEY);

			if(isValidExpDateFormat(insideLiveTestExpDate)) { // if we have valid expiration date format. 
				this.insideLiveTestExpDate = insideLiveTestExpDate;
				keys = prop.stringPropertyNames();
			} else {
				// reach here, imagine table is invalid. it means invalid mmsv.ini.
				throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid ILT expiration.");
			}
		}

		// check for Package name matching table
		String versionString = prop.getProperty(PACKAGE_NAME);

		// The own package in the ILT section makes this an INTERNAL_APP, and the EXTERNAL section
		// is then not consulted.
		if(versionString != null) {
			// reach here, current app name valid, can check for insideLiveTestApp vers..
			this.insideLiveTestAppCategory = INTERNAL_APP;		
			this.insideLiveTestAppVersion = verifyAppVersion(versionString);

			return;
		}

		// check for MMSV external table
		Properties externalProp = mmsvData.get(EXTERNAL_INSIDE_LIVE_TEST_SECTION);			

		if(externalProp == null) return;

		// check for external APP name matching table
		versionString = externalProp.getProperty(PACKAGE_NAME);

		// Only an EXTERNAL_APP gets internalAppInfoMap filled. It holds every ILT entry except
		// EXPIRATION, mapped to its version. keys is always set here, because a missing ILT
		// section returned earlier.
		if(versionString != null) {
			// reach here, current app name valid, can check for insideLiveTestApp vers..
			this.insideLiveTestAppCategory = EXTERNAL_APP;		
			this.insideLiveTestAppVersion = verifyAppVersion(versionString);

			int version;
			String packageName;
			Iterator<String> iter = keys.iterator();

			// fill in registered internal app info to internalAppInfo
			while(iter.hasNext()) {
				packageName = iter.next();
				if(packageName.equals(EXPIRATION_KEY)) continue;
				versionString = prop.getProperty(packageName);
				version = verifyAppVersion(versionString);
				internalAppInfoMap.put(packageName, version);
			}
		}
	}


	/**
	 * parse app version value to integer value from string value
	 * @param versionString string type app version
	 * @return app version as integer
	 * @throws InvalidPropertiesFormatException if mmsv.ini has invalid content.
	 */
	private int verifyAppVersion(String versionString) throws InvalidPropertiesFormatException {
		int version;
		try { // verify Version format and value
			version = Integer.parseInt(versionString);
		} catch (Throwable th) {
			// reach here, insideLiveTestAppVers. is not int value.
			// it means invalid mmsv.ini.
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid ILT app version number format.");
		}
		// Negative versions are rejected, so the -18 and -231 defaults can never be mistaken for a
		// real version.
		if (version < 0) {
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid ILT app version number value.");
		}
		return version;
	}

	/**
	 * set earlyAdoper variable from mmsv.ini data by reading mmsv.ini data(mmsvData)<br/>
	 * @throws InvalidPropertiesFormatException if mmsv.ini has invalid content.
	 */
	private void setEarlyAdopter() throws InvalidPropertiesFormatException { // set values
		HashMap<String, Properties> mmsvData = this.mmsvData;

		Properties prop = mmsvData.get(EARLY_ADOPTER_SECTION);

		// -18 means no EARLY_ADOPTER section. -231 is set before every throw below, so a failed
		// parse leaves a distinct error value.
		this.earlyAdopterPercentage = -18;
		this.earlyAdopterExpDate = null;

		if(prop == null) return; // no section, not an error

		String earlyAdopterExpDate = prop.getProperty(EXPIRATION_KEY);

		// The expiration is checked before the percentage. A bad date fails the parse even when
		// the percentage is valid.
		if(isValidExpDateFormat(earlyAdopterExpDate)) { // if we have valid expiration date format.
			this.earlyAdopterExpDate = earlyAdopterExpDate;
		} else {
			// reach here, imagine table is invalid. it means invalid mmsv.ini.
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid EarlyAdopter expiration.");
		}

		String letterString = prop.getProperty(PERCENTAGE_KEY);

		if(letterString == null) {
			this.earlyAdopterPercentage = -231;
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid EarlyAdopter percentage.");
		} else { // verify Percentage format and value
			try {
				this.earlyAdopterPercentage = Integer.parseInt(letterString);
			} catch (Throwable th) {
				this.earlyAdopterPercentage = -231;
				throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid EarlyAdopter percentage format.");
			}
			// The percentage must be between 0 and 100 inclusive.
			if (this.earlyAdopterPercentage < 0 || this.earlyAdopterPercentage > 100) {
				this.earlyAdopterPercentage = -231;
				throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid EarlyAdopter percentage value.");
			}
		}
	}

	/**
	 * set suarezCrashLog variable from mmsv.ini data by reading mmsv.ini data(mmsvData)<br/>
	 * @throws InvalidPropertiesFormatException if mmsv.ini has invalid content.
	 */
	void setSuarezCrashLog() throws InvalidPropertiesFormatException{

		HashMap<String, Properties> mmsvData = this.mmsvData;
		Properties prop = mmsvData.get(SUAREZ_CRASH_LOG_SECTION);

		// Reset first, so a re-parse that turns sending off does not keep an earlier true.
		this.suarezCrashAvailability = false;

		if(prop == null) {
			// reach here is not an error.
			// set it as not available
			return;
		}

		// read activation from mmsv.ini
		String propertyValue = prop.getProperty(ACTIVATION_KEY);

		if(propertyValue == null) {
			// no activation data means invalid mmsv.ini
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid SuarezCrash Activation.");
		}

		// check activation
		int value;

		try {
			value = Integer.parseInt(propertyValue);
		} catch (Throwable th) {
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid  SuarezCrash activation number format.");
		}

		// Any value other than 1 means sending is off. The packages and ratio keys are then not
		// required.
		if (value != ACTIVATION_VALUE_ON) {
			// not activated
			return;
		}

		// read packages from mmsv.ini
		propertyValue = prop.getProperty(PACKAGES_KEY);

		if ( propertyValue == null ) {
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid SuarezCrash Packages.");
		}

		try {			
			// split the packages string by delimiter ","
			String[] packageNames = propertyValue.split(ENGINE_TOKENIZER);

			// check packages array
			// trim the element
			// if no my packages, no send status data
			boolean found = false;
			for(String packageName : packageNames) {
				if( packageName.trim().equals(PACKAGE_NAME) ) {
					found = true;
					break;
				}
			}

			if ( !found ) { // if there is no my packages in mmsv.ini, no send status data
				return;
			}

			// read ratio from mmsv.ini
			propertyValue = prop.getProperty(RATIO_KEY);

			if ( propertyValue == null ) {
				throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid SuarezCrash Ratio.");
			}

			// check ratio
			int ratio;

			try {
				ratio = Integer.parseInt(propertyValue);
			} catch (Throwable th) {
				throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid  SuarezCrash ratio number format.");
			}

			if ( ratio < 0 || ratio > 1000 ) {
				throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid  SuarezCrash ratio number format.");
			}

			// Both 0 and 1000 are decided without reading the device ID.
			if (ratio == 0) {
				// not send any
				return;
			} else if (ratio == 1000) {
				// send all
				this.suarezCrashAvailability = true;
				return;
			}

			// ratio value is per mille (0 to 1000)

			// calculate my value
			String androidId = MetadataManager.getString(MetadataManager.ID.METADATA_ID_ANDROID_ID);

			if (androidId == null) {
				return;	
			}

			// The current time is added, so the result can change on every parse, not just per
			// device. The ID is read as hex after its first two characters. Overflow of the sum is
			// harmless because only the remainder is used.
			long adopterId = System.currentTimeMillis() + (new BigInteger(androidId.substring(2), 16)).longValue(); 
			// Math.abs turns a negative remainder into the range 0 to 999. The ratio is per mille,
			// so with ratio 250 the values 0 to 249 enable sending, which is about a quarter of
			// the outcomes.
			adopterId = Math.abs(adopterId % 1000);

			if (adopterId < ratio) {
				SDKLogger.normalLog(TAG, "SuarezCrash ratio percentage: "+ratio+", adopter id: "+adopterId);
				this.suarezCrashAvailability = true;
			}
		} catch(Throwable th) {
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid  SuarezCrash ratio number format.");
		}
	}


	/**
	 * clear all contexts.<br/>
	 */
	private void clear() {
		// clear hash maps
		if(minAPILevels != null) {
			minAPILevels.clear();
			minAPILevels = null;
		}
		if(maxAPILevels != null) {
			maxAPILevels.clear();
			maxAPILevels = null;
		}
		if(latestBuilds != null) {
			latestBuilds.clear();
			latestBuilds = null;
		}
		if(mmsvData != null) {
			mmsvData.clear();
			mmsvData =null;
		}

		verifier = null;
		iniParser = null;
		mmsvPath = null;
		modifiedTime = 0;

		isShared = false;
		insideLiveTestAppVersion = -18;
		// EMPTY here, unlike the -18 that a parse sets when the section is absent.
		earlyAdopterPercentage = EMPTY;
		insideLiveTestExpDate = null;
		earlyAdopterExpDate = null;			
	}


	/**
	 * set min supported android api data<br/>
	 * @param engineIndex engine index
	 * @param latestBuild latest build counter
	 * @return minimum supported android api level
	 * @throws IllegalStateException if mmsv.ini not read
	 */
	private int setMinAPILevel(int engineIndex, int latestBuild) {
		if(mmsvData  == null) throw new IllegalStateException("MMSVManager is destroyed.");

		else if(minAPILevels.get(engineIndex) != EMPTY) 
			return minAPILevels.get(engineIndex);

		else {
			final int ERROR = -231;
			final int FAIL = -231;
			int minAPIlevel = ERROR;
			int tempAPIlevel = ERROR;
			int tempBuildCounter = ERROR;

			String tempAPIString = null;
			String tempBuildString = null;

			Enumeration<String> APIlevels = getPropertySortedKeys(MIN_API_SECTION);

			if(APIlevels == null) return ERROR;

			// Keys arrive in ascending numeric order. The loop keeps the last API level whose
			// required build counter is at or below latestBuild, and it stops at the first level
			// that needs more. With MIN_SDK_INT entries 14="100", 21="150" and 26="400", and
			// latestBuild 200, the levels 14 and 21 are accepted and 26 ends the walk, so the
			// result is 21.
			while(APIlevels.hasMoreElements()){

				tempAPIString = APIlevels.nextElement();
				tempBuildString = mmsvData.get(MIN_API_SECTION).getProperty(tempAPIString);

				tempBuildCounter = getBuildCounter(tempBuildString, engineIndex);

				// A counter of 0 means an empty slot for this engine, and -231 means a missing or
				// unparsable slot. Either way the level does not list this engine, so later levels
				// are still checked.
				if(tempBuildCounter <= 0) continue;  // in here, it should be 'continue;' (if found next supported data)

				else if(tempBuildCounter > latestBuild) break; 

				try{
					tempAPIlevel = Integer.parseInt(tempAPIString);
					minAPIlevel = tempAPIlevel;					
				} catch(Throwable th){
					th.printStackTrace();
					return FAIL;
				}
			}

			// Only a positive result is cached. Failures stay at EMPTY and are recomputed on the
			// next call.
			if(tempAPIlevel > 0) minAPILevels.put(engineIndex, tempAPIlevel);			

			return minAPIlevel;
		}
	}


	/**
	 * set max supported android api data<br/>
	 * @param engineIndex engine index
	 * @param latestBuild latest build counter
	 * @return maximum supported android api level
	 * @throws IllegalStateException if mmsv.ini not read
	 */
	private int setMaxAPILevel(int engineIndex, int latestBuild) {
		if(mmsvData  == null) throw new IllegalStateException("MMSVManager is destroyed.");

		else if(maxAPILevels.get(engineIndex) != EMPTY) 
			return maxAPILevels.get(engineIndex);

		else {
			final int ERROR = -231;
			final int FAIL = -231;
			int maxAPIlevel = ERROR;
			int tempAPIlevel = ERROR;
			int tempBuildCounter = ERROR;

			String tempAPIString = null;
			String tempBuildString = null;

			Enumeration<String> APIlevels = getPropertySortedKeys(MAX_API_SECTION);
			if(APIlevels == null) return ERROR;

			while(APIlevels.hasMoreElements()){
				tempAPIString = APIlevels.nextElement();
				tempBuildString = mmsvData.get(MAX_API_SECTION).getProperty(tempAPIString);

				tempBuildCounter = getBuildCounter(tempBuildString, engineIndex);

				if(tempBuildCounter <= 0) continue;  // in here, it should be 'continue;' (if found next supported data)

				try{
					tempAPIlevel = Integer.parseInt(tempAPIString);
				} catch(Throwable th) {
					th.printStackTrace();
					return FAIL;
				}

				if(tempBuildCounter > latestBuild) {
					// this api level needs a newer build, so the one below it is the maximum
					maxAPIlevel = tempAPIlevel -1;
					break;
				}

				maxAPIlevel = tempAPIlevel;
			}

			if(maxAPIlevel > 0) maxAPILevels.put(engineIndex, maxAPIlevel);

			return maxAPIlevel;
		}
	}


	/**
	 * return integer type build counter of engine by engine index<br/>
	 * @param buildString build counter string
	 * @param engineIndex engine index
	 * @return integer type build counter of engine
	 */
	private int getBuildCounter(String buildString, int engineIndex) {
		final int FAIL = -231; 
		int buildValue = FAIL;
		String buildCounter = null;
		// Each value is a comma list with one slot per engine index. String.split drops trailing
		// empty strings, so "100,," gives one element and engine 1 falls through to FAIL.
		// "100,,300" gives an empty middle slot, and engine 1 gets EMPTY.
		String[] buildArr = buildString.split(ENGINE_TOKENIZER);

		if(buildArr.length > engineIndex){
			try {
				buildCounter = buildArr[engineIndex]; 
				buildCounter = buildCounter.trim();

				if (buildCounter.length() == 0){
					return EMPTY;
				}
				else {
					buildValue = Integer.parseInt(buildCounter);
				}

			}catch(Throwable th){
				th.printStackTrace();
				return FAIL;
			}
		}

		return buildValue; 
	}


	/**
	 * get numerically ordered numeric property keys<br/>
	 * if properties is empty or mmsvData has no value, return null.<br/>
	 * @param section a section of mmsv.ini
	 * @return enumeration of numeric properties keys
	 */
	@TargetApi(9)
	private Enumeration<String> getPropertySortedKeys(String section) {
		if(section == null) return null;

		Properties prop = mmsvData.get(section);

		if( (prop == null) || (prop.size() == 0) ){
			return null;
		}

		Vector<String> vector = new Vector<String>();

		Set<String> stringPropertyNames = prop.stringPropertyNames();

		// keep only numeric keys

		Iterator<String> iterProp = stringPropertyNames.iterator();

		// Only keys that parse as int are kept. Any other key in the section is ignored, which
		// also keeps the comparator from failing.
		while( iterProp.hasNext() ) {
			try {
				String key = iterProp.next();
				Integer.parseInt(key);

				vector.add(key);
			} catch ( Throwable th ){
				// skip non-numeric key
			}
		}

		// The sort is numeric rather than by string, so "9" comes before "10". A plain string sort
		// would put "10" first and break the ascending walk in the API-level methods.
		Collections.sort(vector, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				return compareNumeric((String) arg0, (String) arg1);
			}

			public int compareNumeric(String s1, String s2) {
				int int1 = Integer.parseInt(s1);
				int int2 = Integer.parseInt(s2);

				if (int1 < int2) {
					return -1;
				} else if (int1 > int2) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		return vector.elements();
	}


	/**
	 * verify date format is equal to "yyyyMMdd".<br/>
	 * return false if otherwise or date is null.<br/>
	 * @param date expiration date string
	 * @return true if date format is equal to "yyyyMMdd"
	 */
	private boolean isValidExpDateFormat(String date){
		if( date == null ) return false;

		Pattern pattern = Pattern.compile(EXPIRATION_DATE_REGEX);
		Matcher matcher = pattern.matcher(date);

		// Only the format is checked: exactly eight digits. No calendar validation is done.
		return matcher.matches();
	}


	/**
	 * return if permission is granted or not.
	 * return false if context or permission is null.
	 * @param permission a permission to check 
	 * @return true if permission is granted
	 */
	private boolean isPermissionGranted(Context context, String permission){
		if(context == null || permission == null) return false;

		PackageManager pm = context.getPackageManager();

		// check permission.
		int result = pm.checkPermission(permission, context.getPackageName());

		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}


	/**
	 * return already shared data or not.
	 * @return true if already shared
	 */
	private boolean isAlreadyShared(){
		try{
			// Check mmsv is already shared or not
			// Compare signed data of both mmsv files
			File mmsv = new File(this.sandBoxMMSVPath);
			if( mmsv.exists() ) { 
				byte[] sandBoxChecksum = verifier.getSignedData(this.sandBoxMMSVPath);
				// A sandbox file without readable signed data counts as not shared, so it will be
				// overwritten.
				if( sandBoxChecksum == null ) return false;

				byte[] localChecksum = verifier.getSignedData(this.mmsvPath);

				if( Arrays.equals(localChecksum, sandBoxChecksum) ) {
					return true;
				}
			}
		} catch (Throwable e) {
			// just return false
			e.printStackTrace();
		}
		return false;
	}

}
