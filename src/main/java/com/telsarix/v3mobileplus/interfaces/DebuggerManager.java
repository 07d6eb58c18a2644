/*
 * Checks whether a debugger is attached, first through the Java runtime and then through a native
 * routine from the authmanager library. When one is found, it swaps a caller's result string for a
 * detection report. One lazily created instance serves all callers.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.os.Debug;
import com.telsarix.v3mobileplus.interfaces.util.json.DetectionReport;

public class DebuggerManager {
    private static DebuggerManager instance;

    static {
        try {
            // A load failure is ignored, so the class still initializes.
            System.loadLibrary("authmanager");
        } catch (Throwable th) {
        }
        instance = null;
    }

    public static DebuggerManager getInstance() {
        if (instance == null) {
            synchronized (DebuggerManager.class) {
                if (instance == null) {
                    instance = new DebuggerManager();
                }
            }
        }
        return instance;
    }

    private static native int find_native_debugger(int i);

    public static native int nativeAttachSelfDebugger();

    public static native int nativeDetachSelfDebugger(int i);

    public String withDebugInfo(String result) {
        int ruleid = detectDebugger();
        // A rule id of zero or less means nothing was found, so the result passes through
        // unchanged. For example, a Java debugger gives 2, producing a report with ruleid 2.
        if (ruleid <= 0) {
            return result;
        }
        try {
            DetectionReport detectionReport = new DetectionReport();
            detectionReport.putInt("detectedType", 8);
            detectionReport.putString("description", "");
            detectionReport.putInt("reason", 0);
            detectionReport.putInt("ruleid", ruleid);
            return detectionReport.toString();
        } catch (Exception e) {
            return result;
        }
    }

    // 2 when a Java debugger is attached, otherwise the native check's result
    private int detectDebugger() {
        try {
            if (checkDebuggerConnected()) {
                return 2;
            }
            // Only a positive value here counts as a detection in withDebugInfo.
            return find_native_debugger(1);
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean checkDebuggerConnected() {
        return Debug.isDebuggerConnected();
    }
}
