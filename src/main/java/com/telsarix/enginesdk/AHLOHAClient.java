/*
 * Sends error, exception and crash reports to a native reporter, and keeps marker files named
 * after error codes. initialize gates everything: if the error report option is off, reporting is
 * turned off for good; otherwise the native side starts once and the initialized flag is set, and
 * destroy tears it down. The public send methods build an AHLOHAReport with the matching fault
 * type. send drops error IDs that are not reported and runs the rest as a ReportTask through
 * PendingTaskRunner, which can pass the result to an optional TaskObserver. The error-code file
 * helpers name each file as the code plus optional suffixes joined by underscores.
 */
package com.telsarix.enginesdk;

import java.io.File;

public class AHLOHAClient {
	private static final String TAG = "AHLOHAClient";
	
    /**
     * Set only when native init returns zero, and cleared by destroy; the three builder-based send
     * methods refuse to build a report while it is false.
     */
    private static boolean initialized = false;
    /**
     * Cleared when the error report option is off; nothing in this class sets it back to true, so
     * later sends keep returning -18.
     */
    private static boolean enabled = true;

    /** Native method for AHLOHAReport */
    private static native int native_ahlohaclientInit(String ssoGUID);
    private static native int native_ahlohaclientDestroy();
    private static native int native_sendErrorReport(Object report);

    
    /**
     * The option is checked before the initialized flag, so a disabled option wins even after an
     * earlier successful init; with no OptionElement instance the check is skipped. A nonzero
     * native result leaves the flag false, so a later call retries native init.
     */
    static synchronized int initialize(String ssoGUID) {
        if ((OptionElement.INSTANCE != null) && (OptionElement.INSTANCE.getUseErrorReport() == false)) {
            enabled = false;
            SDKLogger.normalLog(TAG, "Error Report disabled");
            return -18;
        }
        
        if (initialized == true) {
        	SDKLogger.debugLog(TAG, "AHLOHA already initialized");
        	return SDKResultCode.RET_ALREADY_INITIALIZED;
        }
        
        int result = native_ahlohaclientInit(ssoGUID);
        if (result == 0) {
            SDKLogger.debugLog(TAG, "AHLOHA initialize success");
            initialized = true;
        }
        
        return result;
    }

    /**
     * The native destroy runs only after a successful init, but the flag is cleared either way, so
     * initialize can start the native side again.
     */
    static synchronized void destroy() {
        if (initialized) {
            native_ahlohaclientDestroy();
        }
        
        initialized = false;
    }

    static int sendError(int moduleID, int funcID, int errID) {
		return sendError(moduleID, funcID, errID, null);
    }

	static int sendException(int moduleID, int funcID, Throwable e) {
		return sendException(moduleID, funcID, e, null);
	}
    
	static int sendCrash(int moduleID, int funcID, int errLine, String customMessage) {
		return sendCrash(moduleID, funcID, errLine, customMessage, null);
	}

	/**
	 * Goes straight to send, skipping the enabled and initialized checks that the other send
	 * methods make.
	 */
	static int sendAHLOHAReport(AHLOHAReport report) {
	    return send(report, null);
	}

    /** Create error code file. 
     * The file name is made of the error code and the optional suffixes.
     */
    static boolean createErrCodeFile(String parentDir, int errCode, String firstSuffix, String secondSuffix) {
        try {
            File root = new File(parentDir);
            if (root.exists() == false) {
                if (!root.mkdirs())
                    return false;
            }

            // Example: errCode 5, firstSuffix "a" and an empty secondSuffix give parentDir/5_a; an
            // empty first suffix with secondSuffix "b" gives parentDir/5_b.
            String filename = parentDir + File.separator +
                              String.valueOf(errCode) +
                              (SDKUtils.isEmptyString(firstSuffix) ? "" : ("_" + firstSuffix)) +
                              (SDKUtils.isEmptyString(secondSuffix) ? "" : ("_" + secondSuffix));
                              
            File checkFile = new File(filename);
            // Returns false when the file already exists, so the result tells whether this call
            // created it.
            return checkFile.createNewFile();
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 
     * return true if the error code file exists in the directory, false otherwise.
     */
    static boolean existsErrCodeFile(String parentDir, int errCode, String firstSuffix, String secondSuffix) {

        try {

            File root = new File(parentDir);
            if (root.exists() == false) {
                return false;
            }

            // Only the bare name is built here, because it is compared against File.getName of
            // each entry, which carries no parent path.
            String filename = String.valueOf(errCode) +
                              (SDKUtils.isEmptyString(firstSuffix) ? "" : ("_" + firstSuffix)) +
                              (SDKUtils.isEmptyString(secondSuffix) ? "" : ("_" + secondSuffix));

            // listFiles gives null when the path is not a readable directory, and that case falls
            // through to false.
            File[] errFileList = root.listFiles();
            if (errFileList != null) {
                for (File item : errFileList) {

                    if (item.getName().equals(filename)) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Returns -18 when disabled and -1 when not initialized. It also returns -1 when the builder
     * rejects a negative module or function ID, since both land in the catch. Otherwise it returns
     * the value from send.
     */
    public static int sendError(int moduleID, int funcID, int errID, TaskObserver observer) {
    	
        if (enabled == false) {
            SDKLogger.debugLog(TAG, "Error Log report disabled.");
            return -18;
        }

        int result;

        try {
            if (initialized == false) {
            	throw new IllegalStateException("AHLOHAClient not initialized");
            }
            
            AHLOHAReport.Builder builder = new AHLOHAReport.Builder();
            builder.setFaultType(AHLOHAReport.FaultType.errorType);
            builder.setModuleID(moduleID);
            builder.setFuncID(funcID);
            builder.setErrID(errID);

            result = send(builder.build(), observer);
            
            
        } catch (Throwable t) {
            SDKLogger.normalLog(TAG, "fail to send error report for error" + t.toString());
            result = -1;
        }
        
        return result;
	}

    public static int sendException(int moduleID, int funcID, Throwable e, TaskObserver observer) {

        if (enabled == false) {
            SDKLogger.debugLog(TAG, "Error Log report disabled.");
            return -18;
        }

        int result;

        try {
            if (initialized == false) {
                throw new IllegalStateException("AHLOHAClient not initialized");
            }

            AHLOHAReport.Builder builder = new AHLOHAReport.Builder();
            
            // ErrorCodes maps the throwable to an error ID; an ID of 1 is later dropped by send.
            int errID = ErrorCodes.getErrorCode(e);
            builder.setFaultType(AHLOHAReport.FaultType.exceptionType);
            builder.setModuleID(moduleID);
            builder.setFuncID(funcID);
            builder.setErrID(errID);

            result = send(builder.build(), observer);

        } catch (Throwable t) {
            SDKLogger.normalLog(TAG, "fail to send error report for exception" + t.toString());
            result = -1;
        }
        
        return result;
    }

    /**
     * The line number goes into the error ID, and the call stack becomes the extra part of the
     * report message.
     */
    public static int sendCrash(int moduleID, int funcID, int errLine, String callStack, TaskObserver observer) {

        if (enabled == false) {
            SDKLogger.debugLog(TAG, "Error Log report disabled.");
            return -18;
        }

        int result;

        try {
            if (initialized == false) {
                throw new IllegalStateException("AHLOHAClient not initialized");
            }

            AHLOHAReport.Builder builder = new AHLOHAReport.Builder();
            builder.setFaultType(AHLOHAReport.FaultType.crashType);
            builder.setModuleID(moduleID);
            builder.setFuncID(funcID);
            builder.setErrID(errLine);
            builder.setErrMsg(callStack);

            result = send(builder.build(), observer);

        } catch (Throwable t) {
        	SDKLogger.normalLog(TAG, "fail to send error report for crash" + t.toString());
            result = -1;
        }

        return result;
    }

    /**
     * Returns 0 without sending for the listed error-type IDs and for exception ID 1; crash
     * reports are never filtered. Anything else goes to a new PendingTaskRunner, and its execute
     * result is returned.
     */
    private static int send(AHLOHAReport report, TaskObserver observer) {

        int errID;

        if (report.getFaultType() == AHLOHAReport.FaultType.errorType) {
            errID = report.getErrID();
            if ((errID == SDKResultCode.RET_BUSY)
                    || (errID == SDKResultCode.RET_ALREADY)
                    || (errID == SDKResultCode.RET_PENDING)
                    || (errID == SDKResultCode.RET_TIMED_OUT)
                    || (errID == SDKResultCode.RET_CANCEL)
                    || (errID == SDKResultCode.RET_CANCEL_WAITING)
                    || (errID == SDKResultCode.RET_UP_CANCEL_DOWNLOAD)
                    || (errID == SDKResultCode.RET_UP_FAIL_NETWORK_OPT)
                    || (errID == SDKResultCode.RET_DEACTIVATED)) {
            	// these error IDs are not reported
            	SDKLogger.debugLog(TAG, "Error ID (" + errID + ") is ignored");
                return 0;
            }
        } else if (report.getFaultType() == AHLOHAReport.FaultType.exceptionType) {
            errID = report.getErrID();
            if (errID == 1) {
            	SDKLogger.debugLog(TAG, "Error ID (" + errID + ") is ignored");
            	return 0;
            }
        }
        

        return (new PendingTaskRunner()).execute(null, new ReportTask(report, observer), null);
    }

    /**
     * Holds the report until completion; runInBackground returns the native sender's result for
     * it.
     */
    static class ReportTask implements PendingTaskRunner.BackgroundTask {
        AHLOHAReport report; 
        TaskObserver observer;
        
        ReportTask(AHLOHAReport _report, TaskObserver _observer) {
            this.report = _report;
            this.observer = _observer;
        }
        
        @Override
        public int runInBackground() {
            return native_sendErrorReport(report);
        }
        
        @Override
        public void onComplete(int result) {
            // With an observer, the result is handed over unchanged; without one, only a nonzero
            // result is logged.
            if (observer != null) {
                observer.done(result);
            } else {
                if (result != 0) {
                    SDKLogger.normalLog(TAG, "Fail to send error report. ret = " + result);
                }
            }

            // Drops the reference so the finished report can be collected even if the task object
            // is kept.
            report = null;
        }
    }
}
