/*
 * Writes a header and then the text of each collector and shell command to the log file, one line
 * at a time. It returns 0 on success and -1 for a null argument or any exception, which also stops
 * the sections still to come.
 */
package com.telsarix.enginesdk;

import android.content.Context;

class InformationCollector {
    protected static int collectInformation(Context context, String logFilePath) {
        if (context == null) {
            return -1;
        }

        if (logFilePath == null) {
            return -1;
        }

        try {
            SDKLogger.instantLog(logFilePath, "InformationLog", "[Information log]", false);

            logLines(InformationGetter.getApplicationList(context), logFilePath);
            logLines(InformationGetter.getShellCmdResult("pm list packages"), logFilePath);
            logLines(InformationGetter.getShellCmdResult("ps"), logFilePath);
            logLines(InformationGetter.getShellCmdResult("ls -l /system/lib"), logFilePath);
            logLines(InformationGetter.getShellCmdResult("ls -l /system/lib64"), logFilePath);
            logLines(InformationGetter.getShellCmdResult("ls -l /system/framework"), logFilePath);
            logLines(InformationGetter.getFileListInEnvPaths(), logFilePath);
            logLines(InformationGetter.getShellCmdResult("mount"), logFilePath);
            logLines(InformationGetter.getShellCmdResult("getprop"), logFilePath);

            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void logLines(String data, String logFilePath) {
        // Splits on "\n" only; a null data string throws here and makes collectInformation return
        // -1.
        String[] info = data.split("\n");
        for (String line : info) {
            SDKLogger.instantLog(logFilePath, "InformationLog", line, true);
        }
    }
}
