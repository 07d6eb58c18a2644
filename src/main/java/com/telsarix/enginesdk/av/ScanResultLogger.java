/*
 * Appends scan results to a log file through SDKLogger.instantLog. getInstance returns null until
 * init has set the path, and each later init replaces the instance.
 */
package com.telsarix.enginesdk.av;

import com.telsarix.enginesdk.SDKLogger;

/**
 * 스캔 결과를 malware.log 에 기록합니다.
 */
public class ScanResultLogger {
    private static final String TAG = "AV";
    private static ScanResultLogger instance;
    private final String logPath;

    private ScanResultLogger(String logPath) {
        this.logPath = logPath;
    }

    public static synchronized void init(String logPath) {
        instance = new ScanResultLogger(logPath);
    }

    public static synchronized ScanResultLogger getInstance() {
        return instance;
    }

    public void logFileScanResult(int result, FileScanTarget target, MalwareDetail detail) {
        // The write's return code is ignored. Target and detail are printed with toString, so a
        // null detail shows as "null".
        SDKLogger.instantLog(logPath, TAG, "result: " + result + ", " + target + ", detected: " + detail, true);
    }

    public void logListScanResult(int result, ListScanResult scanResult) {
        StringBuilder sb = new StringBuilder("list scan result: " + result);
        if (scanResult != null) {
            // One line per detected item follows the header, so result 0 with two items writes
            // three lines.
            for (MalwareDetail detail : scanResult.getItems()) {
                sb.append("\n detected: ").append(detail);
            }
        }
        SDKLogger.instantLog(logPath, TAG, sb.toString(), true);
    }
}
