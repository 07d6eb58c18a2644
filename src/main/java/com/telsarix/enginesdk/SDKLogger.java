package com.telsarix.enginesdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File logger of the SDK. The normal log (log/normal/all.log) is written from initialize until
 * release, the debug log (log/debug/all.log) from setDebugLog. Each write returns 0 when the line
 * was written and a negative value otherwise.
 */
public class SDKLogger {
    private static String normalLogPath = null;
    private static String debugLogPath = null;

    static synchronized void initialize(String normalAllLogPath) {
        normalLogPath = normalAllLogPath;
    }

    static synchronized void release() {
        normalLogPath = null;
        debugLogPath = null;
    }

    static synchronized void setDebugLog(String debugAllLogPath) {
        debugLogPath = debugAllLogPath;
    }

    public static synchronized int normalLog(String tag, String msg) {
        if (normalLogPath == null) {
            return -1;
        }
        return instantLog(normalLogPath, tag, msg, true);
    }

    public static synchronized int debugLog(String tag, String msg) {
        if (debugLogPath == null) {
            return -1;
        }
        return instantLog(debugLogPath, tag, msg, true);
    }

    /**
     * Writes one line "date pid tid tag: msg" to the file, creating its directory if needed.
     */
    public static int instantLog(String filePath, String tag, String msg, boolean append) {
        Writer writer = null;
        try {
            File file = new File(filePath);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                return -11;
            }
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
            writer.write(date + " " + android.os.Process.myPid() + " " + android.os.Process.myTid()
                    + " " + tag + ": " + msg + "\n");
            return 0;
        } catch (Throwable t) {
            return -1;
        } finally {
            SDKUtils.close(writer);
        }
    }

    /**
     * Writes the current logcat buffer to outPath. Failures are ignored.
     */
    static void makeLogcatDump(String outPath) {
        InputStream in = null;
        OutputStream out = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("logcat -v threadtime -d");
            in = process.getInputStream();
            out = new FileOutputStream(outPath);
            SDKUtils.copyStream(in, out);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            SDKUtils.close(in);
            SDKUtils.close(out);
            if (process != null) {
                process.destroy();
            }
        }
    }
}
