package com.telsarix.enginesdk.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.telsarix.enginesdk.ConnectivityChangeReceiver;
import com.telsarix.enginesdk.MMSVManager;
import com.telsarix.enginesdk.MetadataManager;
import com.telsarix.enginesdk.PrePendingTask;
import com.telsarix.enginesdk.SDKCommand;
import com.telsarix.enginesdk.SDKCommandLog;
import com.telsarix.enginesdk.SDKLogger;

import java.io.File;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Update AsyncTask.
 * 
 * Background thread for update. The progress updates with this class.
 */
public class UpdateAsyncTask extends AsyncTask<String, Integer, UpdateResult> implements ConnectivityChangeReceiver.Observer,
		PrePendingTask {

	/**
	 * Only one update task exists at a time: set under the class lock in startUpdate, cleared in
	 * release.
	 */
	private static volatile UpdateAsyncTask instance = null;
	private int resultCode;
	private EngineManagerWrapper engineWrapper;
	private UpdateListener listener;
	private UpdateResult result;
	private UpdateConfig config;
	private MMSVManager mmsvManager;
	private volatile boolean running;
	private ProgressThread progressThread;
	private final UpdateObserver observer;
	private String packageName;
	/**
	 * -1 means no owner; set only for results -3017 and -401 so cancelIfOwner can release from
	 * that thread.
	 */
	private int ownerTid = -1;
	private boolean updateAllowed = true;

	/**
	 * Created for each run in runUpdate and nulled in release, so getLock returns null before a
	 * run and after release.
	 */
	private static CountDownLatch lock = null;

	@Override
	protected UpdateResult doInBackground(String... dstPath) {
		return runUpdate(dstPath);
	}

	@Override
	protected void onPostExecute(UpdateResult res) {
		notifyResult(res);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		notifyProgress(progress);
	}

	/**
	 * UpdateAsyncTask construct.
	 * 
	 * @see UpdateConfig
	 * @param cfg
	 * @param listener
	 *            Update result listener
	 * @param observer
	 *            Observer for notification that occurs during updating or update ended.
	 */
	private UpdateAsyncTask(UpdateConfig cfg, UpdateListener listener, UpdateObserver observer) {
		this.config = cfg;
		this.result = new UpdateResult();
		this.listener = listener;
		this.progressThread = new ProgressThread();
		this.engineWrapper = new EngineManagerWrapper(this);
		this.packageName = cfg.getContext().getPackageName();
		this.observer = observer;
		// Must be assigned before isLiveTestActive below, which falls back to this manager.
		this.mmsvManager = MMSVManager.getInstance();

		// Live test takes precedence: early adopter is evaluated only when ILT is off, and is left
		// false otherwise.
		if (isLiveTestActive()) {
			cfg.setIltOn(true);
		} else {
			cfg.setIltOn(false);

			// check early adopter configuration when update config is CURRENT
			if (isEarlyAdopter()) {
				cfg.setEarlyAdopter(true);
			} else {
				cfg.setEarlyAdopter(false);
			}
		}
	}

	@Override
	public void update(int state) {
		// With network option 1, a change to network state 0 stops the running update.
		if (config.getNetworkOpt() == 1 && state == 0) {
			updateAllowed = false;
			engineWrapper.stopUpdate();
		}
	}

	/**
	 * Create UpdateAsyncTask instance and start update.
	 * 
	 * @see UpdateConfig
	 * @param cfg
	 * @param listener
	 * @param observer
	 * @return UpdateAsyncTask instance was created then return true. if ended before, return false.
	 */
	public static boolean startUpdate(UpdateConfig cfg, UpdateListener listener, UpdateObserver observer) {
		// Double-checked so the common already-running case skips the lock; the null checks run
		// only when a new instance is created.
		if (instance == null) {
			synchronized (UpdateAsyncTask.class) {
				if (instance == null) {
					if (cfg == null)
						throw new IllegalArgumentException("UpdateAsyncTask cannot be null.");
					if (listener == null)
						throw new IllegalArgumentException("UpdateAsyncTask cannot be null.");

					// The task is only constructed here; the caller still has to execute it.
					instance = new UpdateAsyncTask(cfg, listener, observer);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get UpdateAsyncTask instance.
	 * 
	 * @return UpdateAsyncTask instance
	 */
	public static UpdateAsyncTask getInstance() {
		return instance;
	}

	protected UpdateResult runUpdate(String... dstPath) {
		running = true;

		observer.onUpdateStart();

		// delete the remaining download file
		String sToBeDownloadedPath = config.getContext().getFilesDir().getAbsolutePath() + "/telsarix/engine/SUarez/.su.down";
		File f = new File(sToBeDownloadedPath);
		if (f.exists())
			f.delete();

		// update progress thread.
		progressThread.start();

		// Waiters on getLock are released in release, after the listener has been notified.
		lock = new CountDownLatch(1);
		// Only the first path is used; an empty argument array throws.
		String dst = dstPath[0];
		result = performUpdate(dst);

		// A second pass is tried only after a first pass that returned 0.
		if (resultCode == 0) {
			retryUpdate(dst);
		}

		// Ends the ProgressThread loop once the result code and result are final, so a retry pass
		// is polled too.
		running = false;

		// waiting for the update progress thread end.
		try {
			// The final counts are published before the result is returned; an interrupt skips the
			// wait.
			progressThread.join();
		} catch (InterruptedException e) {
		}

		return result;
	}

	protected void notifyProgress(Integer... values) {
		super.onProgressUpdate(values);

		if (listener == null)
			return;

		// values must hold six entries in the order published by ProgressThread.
		listener.onProgress(values[0], values[1], values[2], values[3], values[4], values[5]);
	}

	protected void notifyResult(UpdateResult res) {
		super.onPostExecute(res);

		SDKCommandLog log = new SDKCommandLog(SDKCommandLog.MODULE_ID_UP, true, SDKCommand.UPDATER.UPDATE);

		// Authentication outcomes go to the observer only for -1111, or for -1033 with a negative
		// status.
		if (resultCode == -1111 || (resultCode == -1033 && res.getCode() < 0)) {
			observer.onAuthResult(resultCode, res);
		}

		// The observer is told before the listener.
		observer.done(resultCode);

		log.printStart();
		if (resultCode >= 0) {
			listener.onComplete(resultCode, res);
		} else if (resultCode == -1031) {
			listener.onSkipped(resultCode, res);
		} else if (resultCode == -3017 || resultCode == -401) {
			// The listener may call cancelIfOwner from within onError on this thread to release
			// the instance early; release below then returns at once.
			UpdateAsyncTask.instance.ownerTid = android.os.Process.myTid();
			listener.onError(resultCode, res);
		} else {
			listener.onError(resultCode, res);
		}
		log.printDone(resultCode);

		// release after send notification to the user.
		release();
	}

	private void retryUpdate(String dstPath) {
		if (config.isIltOn() == true) {
			// only looks for an updated mmsv.ini, nothing else is done here
			String[] files = result.getUpdatedFiles();
			for (String file : files) {
				if (file.endsWith("mmsv.ini")) {
					break;
				}
			}
		} else {
			// ILT may have become active during the first pass, so a second pass is made with ILT
			// on.
			if (isLiveTestActive() == true) {
				SDKLogger.normalLog("Updater", "Turn on ILT, try to update one more time.");
				config.setIltOn(true);
				UpdateResult tmpResult = result.copyResult();
				result = performUpdate(dstPath);
				// Only a result of 2 satisfies this; the first pass's result is then kept and
				// reported as 0.
				if (resultCode != -3017 && resultCode != -401 && resultCode == 2) {
					result = tmpResult;
					resultCode = 0;
				}
			}
		}
	}

	private UpdateResult performUpdate(String dstPath) {
		SDKLogger.normalLog("Updater", config.toString());

		// Network changes reach update() only while the engine is running.
		ConnectivityChangeReceiver.register(this);

		resultCode = engineWrapper.runUpdate(config, result);

		ConnectivityChangeReceiver.remove(this);

		// A skip caused by a network drop is reported as -1036, not as a normal skip.
		if (resultCode == -1031 && !updateAllowed) {
			resultCode = -1036;
		}

		SDKLogger.normalLog("Updater", "[UpdateAsyncTask] Update result: " + resultCode);

		// These codes skip the updater init and license check and reach notifyResult unchanged.
		if (resultCode == -3017 || resultCode == -401)
			return result;

		if (engineWrapper.initUpdater(config.getInstallDir(), config.getSdkVersion()) != 0) {
			SDKLogger.normalLog("Updater", "[UpdateAsyncTask] initUpdater failed");
			resultCode = -3017;
			return result;
		}

		if (engineWrapper.checkLicenseValidity(dstPath, packageName) != 0) {
			SDKLogger.normalLog("Updater", "[UpdateAsyncTask] checkLicenseValidity failed");
			resultCode = -3017;
			return result;
		}

		// Only a code of 0 is replaced by the observer's authentication result.
		if (resultCode == 0) {
			int updateAuthResult = observer.authenticate(resultCode);
			resultCode = updateAuthResult;
		}
		return result;
	}

	/**
	 * True while copying has not started, or while the result counts differ from the totals last
	 * polled.
	 */
	private boolean needsMoreUpdate(UpdateResult result, UpdateStatus progress) {

		boolean copyNotStarted = calcUpdateState(result.getDownCount(), result.getTotalDown(), result.getCopyCount(), result.getTotalCopy()) <= 2;
		boolean downCountDiffers = result.getDownCount() != progress.getTotalDown();
		boolean copyCountDiffers = result.getCopyCount() != progress.getTotalCopy();
		if (copyNotStarted || downCountDiffers || copyCountDiffers) {
			return true;
		}
		return false;
	}

	@Override
	public CountDownLatch getLock() {
		return lock;
	}

	private class ProgressThread extends Thread {
		final int progressMax = 100;

		@Override
		public void run() {
			UpdateStatus progress = new UpdateStatus();
			int downCount, totalDown;
			int copyCount, totalCopy;
			int progressState;

			publishProgress(0, 0, 0, 0, 0, 0);
			while (running) {
				if (engineWrapper.getProgress(progress) != 0) {
					continue;
				}

				downCount = progress.getDownCount();
				totalDown = progress.getTotalDown();
				copyCount = progress.getCopyCount();
				totalCopy = progress.getTotalCopy();

				progressState = calcProgressPercent(downCount, totalDown, copyCount, totalCopy);
				int updateState = calcUpdateState(downCount, totalDown, copyCount, totalCopy);
				publishProgress(progressState, updateState, downCount, totalDown, copyCount, totalCopy);
				try {
					sleep(100);
				} catch (InterruptedException e) {
				}
			}

			// Publish the final counts from the update result.
			downCount = result.getDownCount();
			totalDown = result.getTotalDown();
			copyCount = result.getCopyCount();
			totalCopy = result.getTotalCopy();
			progressState = calcProgressPercent(downCount, totalDown, copyCount, totalCopy);
			int updateState = calcUpdateState(downCount, totalDown, copyCount, totalCopy);
			publishProgress(progressState, updateState, downCount, totalDown, copyCount, totalCopy);

			// Set the progress to 100% when the update has finished.
			if (needsMoreUpdate(result, progress) == false || resultCode == 0
					|| resultCode == 2) {
				progressState = progressMax;
				publishProgress(progressState, updateState, downCount, totalDown, copyCount, totalCopy);
			}
		}
	}

	/**
	 * Download spans 10 to 75 and copy 75 to 100, with integer division: 2 of 4 downloaded gives
	 * 65*2/4+10 = 42; 1 of 4 copied gives 25/4+75 = 81.
	 */
	private int calcProgressPercent(final int downCount, final int totalDown, final int copyCount,
			final int totalCopy) {
		int progress;
		final int progressMax = 100;

		if (totalDown == 0 && totalCopy == 0) {
			return progressMax / 10;
		} else if (copyCount > 0) {
			if (totalCopy == 0)
				return progressMax;
			progress = (25 * copyCount) / totalCopy + 75;
		} else if (downCount > 0) {
			if (totalDown == 0)
				return progressMax * 75 / 100;
			progress = (65 * downCount) / totalDown + 10;
		} else {
			return 0;
		}
		return progress;
	}

	/**
	 * Release this instance and end updating processing.
	 */
	private void release() {
		// A second call, for example after cancelIfOwner has already released, does nothing.
		if (instance == null)
			return;

		lock.countDown();
		lock = null;

		ownerTid = -1;
		progressThread = null;
		engineWrapper = null;
		instance = null;
	}

	/**
	 * Checks that the inside live test is eligible or not.
	 * 
	 * @return inside live test eligible status, true for eligible or false.
	 */
	private boolean isLiveTestActive() {
		// checks previous inside live test file
		MMSVManager iltMmsv = MMSVManager.getSharedInstance(config.getContext());
		if (iltMmsv != null) {
			String ilte = iltMmsv.getInsideLiveTestExpiration();
			if (ilte != null) {
				if (iltMmsv.isExpired(ilte)) {
					iltMmsv.deleteFile(config.getContext());
				} else {
					if (isLiveTestEligible(iltMmsv, config.getContext())) {
						iltMmsv.close();
						return true;
					}
				}
			} else {
				iltMmsv.deleteFile(config.getContext());
			}
			iltMmsv.close();
		}

		String ilte = mmsvManager.getInsideLiveTestExpiration();
		if (ilte == null)
			return false;
		if (mmsvManager.isExpired(ilte))
			return false;
		if (isLiveTestEligible(mmsvManager, config.getContext())) {
			return true;
		}
		return false;
	}

	/**
	 * Checks that the inside live test is eligible or not.
	 * 
	 * @param mmsvManager
	 * @param context
	 * @return inside live test eligible status, true for eligible or false.
	 */
	private boolean isLiveTestEligible(MMSVManager mmsvManager, Context context) {
		if (mmsvManager == null || context == null) {
			return false;
		}

		// get inside live test application information.
		int ilta = mmsvManager.getInsideLiveTestApplication();
		if (ilta < 0) {
			return false;
		}

		int appVersion = MetadataManager.getInt(MetadataManager.ID.METADATA_ID_APP_VERSION_CODE);
		if (appVersion < 0) {
			return false;
		}

		int appType = mmsvManager.getAppCategoryInfo();
		// Type 1 requires ilta to equal this app's version code; type 2 also requires an installed
		// package whose name and version code match an entry in the app info map.
		if (appType == 1) {
			if (ilta == appVersion) {
				return true;
			}
		} else if (appType == 2) {
			// an ilta of 0 accepts any app version.
			HashMap<String, Integer> appInfoMap = mmsvManager.getInteranlAppInfo();
			if (appInfoMap == null || appInfoMap.size() == 0) {
				return false;
			} else {
				PackageManager pm = context.getPackageManager();
				List<PackageInfo> list = pm.getInstalledPackages(0);
				for (PackageInfo pkg : list) {
					for (String key : appInfoMap.keySet()) {
						if (key.equals(pkg.packageName)) {
							// Unboxes the map value; the version codes must match exactly.
							if (pkg.versionCode == appInfoMap.get(key)) {
								if (ilta == 0 || appVersion == ilta) {
									return true;
								}
							}
						}
					}
				}
				return false;
			}
		} else {
			// not implemented.
			return false;
		}

		return false;
	}

	/**
	 * Check if this is early adopter or not.
	 * 
	 * @return true if this device is an early adopter
	 */
	private boolean isEarlyAdopter() {

		if (config.isStableOnly())
			return false;

		if (!config.isEarlyAdopterOpt())
			return false;

		String ea = mmsvManager.getEarlyAdopterExpiration();
		if (ea == null)
			return false;
		if (mmsvManager.isExpired(ea))
			return false;
		int eaPercentage = mmsvManager.getEarlyAdopterPercentage();
		if (eaPercentage < 0)
			return false;

		int appVersion = MetadataManager.getInt(MetadataManager.ID.METADATA_ID_APP_VERSION_CODE);
		if (appVersion < 0) {
			return false;
		}

		String aid = MetadataManager.getString(MetadataManager.ID.METADATA_ID_ANDROID_ID);
		if (aid == null) {
			return false;
		}

		// The id is parsed as hex from its third character; an id shorter than two characters or
		// one that is not hex throws. longValue keeps the low 64 bits.
		long lastAdopterNum = new BigInteger(aid.substring(2), 16).longValue();
		// The product is computed in int and wraps for large version codes. Example: id value
		// 1000, version 1 gives (1000 + 1928374) % 100 = 74, which counts as an adopter when the
		// percentage is above 74.
		long adopterNum = Math.abs((lastAdopterNum + appVersion * 192837481 / 100) % 100);
		if (adopterNum < eaPercentage) {
			SDKLogger.normalLog("Updater", "Early Adopter percentage: " + eaPercentage + ", adopter id: " + adopterNum);
			return true;
		}

		return false;
	}

	/**
	 * Releases only for results -3017 and -401, and only from the thread recorded in notifyResult.
	 */
	public static void cancelIfOwner(int tid) {
		if (instance == null) {
			return;
		}

		if (instance.resultCode == -3017 || instance.resultCode == -401) {
			// ok, the instance should be canceled
			if (instance.ownerTid == tid) {
				// ok, updating by the caller,
				// but the problem has occurred, and we should release it
				instance.release();
			}
		}
	}

	/**
	 * Returns 1 when both totals are zero, 3 once any file is copied, 2 once any file is
	 * downloaded, else 0.
	 */
	private int calcUpdateState(final int downCount, final int totalDown, final int copyCount,
			final int totalCopy) {
		if (totalDown == 0 && totalCopy == 0) {
			return 1;
		} else if (copyCount > 0) {
			return 3;
		} else if (downCount > 0) {
			return 2;
		} else {
			return 0;
		}
	}
}
