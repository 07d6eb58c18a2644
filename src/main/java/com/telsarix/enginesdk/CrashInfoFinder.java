/*
 * Finds crashes in the current process that happened on threads which ran SDK commands. It reads
 * the recorded thread ID of each command key, then scans a logcat dump first for Java fatal
 * exceptions and then for native fatal signals. Each crashed command thread gets one CrashDetail
 * in crashInfos, holding an error code and a detail string. The results are grouped into one
 * CrashEngineInfo per engine that has crashes, and a logcat dump is written when there are any.
 * All state is static: start, reset and getCrashEngineInfos are synchronized, and the private
 * helpers rely on start having set crashInfos, threadIds and engineCommandFiles first.
 */
package com.telsarix.enginesdk;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans logcat for crashes on threads that ran SDK commands, then groups them by the engine whose
 * commands they belong to.
 */
class CrashInfoFinder {

    /**
     * In threadtime output, group 1 is the process ID and group 2 the thread ID, e.g. "01-02
     * 03:04:05.678  1234  1250 F libc : Fatal signal ..." gives 1234 and 1250.
     */
    private static final Pattern fatalSignalPattern = Pattern.compile("\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.\\d{3}\\s+(\\d+)\\s+(\\d+).*Fatal signal.*");
    /**
     * Group 1 is the program counter without its leading zeros (at least one zero must precede it)
     * and group 2 one of the four library names, e.g. "#00 pc 0001a2b4
     * /data/app/x/lib/libavengine.so" gives "1a2b4" and "libavengine.so".
     */
    private static final Pattern nativeFramePattern = Pattern.compile(".*#\\d+ pc 0+([0-9a-fA-F]+).*((libEngineManager.so)|(libavengine.so)|(librcengine.so)|(libupdater.so)).*");

    /**
     * Group 1 is the thread ID and group 3 a dotted class name right after "AndroidRuntime:" or
     * "AndroidRuntime: Caused by:", e.g. "java.lang.NullPointerException" from "...
     * AndroidRuntime: Caused by: java.lang.NullPointerException: msg"; a name without a dot does
     * not match.
     */
    private static final Pattern javaExceptionPattern = Pattern.compile("\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.\\d{3}\\s+\\d+\\s+(\\d+).*(AndroidRuntime:\\s+Caused by:\\s+|AndroidRuntime:\\s+)((\\w+\\.)+\\w+):?.*$");

    /**
     * Group 1 is the thread ID and group 2 everything after "at ", i.e. one stack frame.
     */
    private static final Pattern stackFramePattern = Pattern.compile("\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.\\d{3}\\s+\\d+\\s+(\\d+).*at (.*)");

    /**
     * Set by the first start call and never cleared, not even by reset.
     */
    private static boolean finished;
    /**
     * Keyed by thread ID; only command threads found crashed in the logs get an entry.
     */
    private static HashMap<Integer, CrashDetail> crashInfos;
    private static Set<Integer> threadIds = null;
    /**
     * Stays null when no engine had a crash.
     */
    private static CrashEngineInfo[] crashEngineInfos = null;
    /**
     * Maps an engine ID to the command keys passed to SDKCommandManager.loadCommandInfo.
     */
    private static HashMap<Integer, String[]> engineCommandFiles = null;

    /**
     * errCode begins as AHLOHAReport.CRASH_CODE, and a Java exception line replaces it with
     * ErrorCodes.getErrorCodeByName of the exception class. detail is "lib;offset" for a native
     * crash, the first stack frame after the last exception line for a Java crash, or null when no
     * frame was found.
     */
    static class CrashDetail {
        int errCode;
        String detail;

        CrashDetail(int errCode, String detail) {
            this.errCode = errCode;
            this.detail = detail;
        }
    }

    /**
     * Does nothing after the first call. A null or empty engineCommandFiles, or a null processId, still
     * marks the work as done without scanning.
     */
    @SuppressLint("UseSparseArrays")
    static synchronized void start(Context context, String processId, HashMap<Integer, String[]> engineCommandFiles) {
        if (finished) {
            return;
        }

        if (engineCommandFiles == null || engineCommandFiles.size() == 0) {
            finished = true;
            return;
        }

        // A null processId skips all scanning, so crashEngineInfos keeps its value and finished is
        // still set.
        if (processId != null) {
            crashInfos = new HashMap<>();

            threadIds = new HashSet<>();
            CrashInfoFinder.engineCommandFiles = engineCommandFiles;
            collectCommandThreads();

            // Java crashes are scanned first; a later native fatal signal on the same thread
            // replaces the Java entry with a fresh placeholder, so native results win.
            findJavaCrashes(processId);
            findNativeCrashes(processId);

            buildCrashEngineInfos(context);
        }
        finished = true;
    }

    /**
     * Clears collected data but not finished, so later start calls still return at once.
     */
    static synchronized void reset() {
        crashInfos = null;
        threadIds = null;
        crashEngineInfos = null;
        engineCommandFiles = null;
    }

    /**
     * Returns the stored array itself; it is null until start has found crashes, and again after
     * reset.
     */
    static synchronized CrashEngineInfo[] getCrashEngineInfos() {
        return crashEngineInfos;
    }

    static void writeCommandLog(Context context) {
        SDKCommandManager.claimDirectory(getPidFilePath(context));
    }

    /**
     * Unions the recorded thread of every loadable command across all engines; commands whose info
     * cannot be loaded add nothing, and shared threads collapse in the set.
     */
    private static void collectCommandThreads() {
        if (engineCommandFiles == null) {
            return;
        }

        for (Integer engineID : engineCommandFiles.keySet()) {
            String[] commandFiles = engineCommandFiles.get(engineID);
            for (String key : commandFiles) {
                SDKCommandManager.CommandInfo commandInfo = SDKCommandManager.loadCommandInfo(key);
                if (commandInfo != null) {
                    threadIds.add(commandInfo.threadID);
                }
            }
        }
    }

    private static void buildCrashEngineInfos(Context context) {
        if (engineCommandFiles == null) {
            return;
        }

        ArrayList<CrashEngineInfo> crashEngineInfoList = new ArrayList<>();
        for (Integer engineID : engineCommandFiles.keySet()) {
            String[] commandFiles = engineCommandFiles.get(engineID);
            CrashEngineInfo crashEngineInfo = createEngineInfo(engineID, commandFiles);
            // Engines with an empty command list are skipped even if an info object was built.
            if (commandFiles.length > 0 && crashEngineInfo != null) {
                crashEngineInfoList.add(crashEngineInfo);
            }
        }

        // The logcat dump is written only when at least one engine has a crash and a context was
        // given.
        if (crashEngineInfoList.size() > 0) {
            crashEngineInfos = new CrashEngineInfo[crashEngineInfoList.size()];
            // toArray fills the presized array and returns it.
            crashEngineInfos = crashEngineInfoList.toArray(crashEngineInfos);
            String logFilePath = getLogcatPath(context);
            if (logFilePath != null) {
                SDKLogger.makeLogcatDump(logFilePath);
            }
        }
    }

    /**
     * A null context yields null, which makes buildCrashEngineInfos skip the logcat dump.
     */
    private static String getLogcatPath(Context context) {
        if (context == null) {
            return null;
        }

        return SDKContext.getLogDirectory(context) + File.separator + "logcat.txt";
    }

    /**
     * Needs threadIds from start; before start it is null and this throws a NullPointerException.
     */
    private static boolean isCommandThread(int threadId) {
        return threadIds.contains(threadId);
    }

    private static void findNativeCrashes(String processId) {
        // -v threadtime: threadtime output format
        // -d: dump
        // *:F: fatal level only
        String command = "logcat -v threadtime -d *:F";
        BufferedReader br = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            br = new BufferedReader(inputStreamReader);
            String line;
            // Carries across lines: a frame line is credited to the thread of the latest
            // fatal-signal line, and to no thread (0) after a fatal signal of another process.
            int threadId = 0;
            while ((line = br.readLine()) != null) {
                Matcher fatalMatcher = fatalSignalPattern.matcher(line);
                if (fatalMatcher.matches()) {
                    // Example: with processId "1234", the line "... 1234  1250 F libc : Fatal
                    // signal ..." sets threadId to 1250.
                    threadId = fatalMatcher.group(1).equals(processId) ? Integer.parseInt(fatalMatcher.group(2)) : 0;
                    if (isCommandThread(threadId)) {
                        // A new placeholder replaces any entry for this thread, including one from
                        // the Java scan.
                        crashInfos.put(threadId, new CrashDetail(AHLOHAReport.CRASH_CODE, null));
                    }
                    continue;
                }

                Matcher frameMatcher = nativeFramePattern.matcher(line);
                if (frameMatcher.matches()) {
                    String offset = frameMatcher.group(1);
                    String lib = frameMatcher.group(2);
                    // Only the first matching frame after the signal is kept, giving a detail such
                    // as "libavengine.so;1a2b4".
                    if (crashInfos.containsKey(threadId) && crashInfos.get(threadId).detail == null) {
                        crashInfos.put(threadId, new CrashDetail(AHLOHAReport.CRASH_CODE, lib + ";" + offset));
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including a failed exec, is logged and leaves whatever was recorded so
            // far.
            SDKLogger.normalLog("CrashInfoFinder", "fail to set native crash info. " + ex.toString());
        } finally {
            // The process is destroyed even on success, after its output has been read to the end.
            SDKUtils.close(br);
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static void findJavaCrashes(String processId) {
        // Only AndroidRuntime lines at error level or higher are printed; *:S silences every other
        // tag.
        String command = "logcat -v threadtime -d AndroidRuntime:E *:S";
        BufferedReader br = null;

        // The process ID is quoted so it is matched literally; only this start line checks the
        // process, while the exception and frame lines below match on thread ID alone.
        Pattern exceptionStartPattern = Pattern.compile("\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.\\d{3}\\s+" + Pattern.quote(processId) + "\\s+(\\d+).*FATAL EXCEPTION.*");
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            br = new BufferedReader(inputStreamReader);
            String line;
            int threadId = 0;
            while ((line = br.readLine()) != null) {
                Matcher exceptionStartMatcher = exceptionStartPattern.matcher(line);
                if (exceptionStartMatcher.matches()) {
                    // Sets the current thread even for non-command threads; later lines are
                    // applied only when crashInfos has an entry.
                    threadId = Integer.parseInt(exceptionStartMatcher.group(1));
                    if (isCommandThread(threadId)) {
                        crashInfos.put(threadId, new CrashDetail(AHLOHAReport.CRASH_CODE, null));
                    }
                    continue;
                }

                Matcher exceptionMatcher = javaExceptionPattern.matcher(line);
                if (exceptionMatcher.matches()) {
                    // Each exception line of a chain overwrites the code and clears the detail, so
                    // the last "Caused by" wins; "java.lang.RuntimeException" followed by "Caused
                    // by: java.lang.NullPointerException" leaves the code for NullPointerException
                    // and the first frame printed after that line.
                    threadId = Integer.parseInt(exceptionMatcher.group(1));
                    if (crashInfos.containsKey(threadId)) {
                        String exceptionName = exceptionMatcher.group(3);
                        int javaErrorCode = ErrorCodes.getErrorCodeByName(exceptionName);
                        CrashDetail crashDetail = crashInfos.get(threadId);
                        crashDetail.errCode = javaErrorCode;
                        crashDetail.detail = null;
                    }
                    continue;
                }

                Matcher frameMatcher = stackFramePattern.matcher(line);
                if (frameMatcher.matches()) {
                    threadId = Integer.parseInt(frameMatcher.group(1));
                    if (crashInfos.containsKey(threadId)) {
                        CrashDetail crashDetail = crashInfos.get(threadId);
                        // Frames are ignored until an exception line has replaced the placeholder
                        // code.
                        if (crashDetail.errCode != AHLOHAReport.CRASH_CODE) {
                            // Keeps only the first frame after the latest exception line; if
                            // getErrorCodeByName itself returns CRASH_CODE, no frame is ever
                            // stored.
                            if (crashDetail.detail == null) {
                                crashDetail.detail = frameMatcher.group(2);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SDKLogger.normalLog("CrashInfoFinder", "fail to set Java crash info." + ex.toString());
        } finally {
            SDKUtils.close(br);
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Returns null when none of the engine's commands ran on a crashed thread. Keys whose command
     * info cannot be loaded are skipped.
     */
    private static CrashEngineInfo createEngineInfo(int engineID, String[] commandFiles) {
        ArrayList<CrashEngineInfo.CrashInfo> crashes = new ArrayList<>();
        for (String key : commandFiles) {
            SDKCommandManager.CommandInfo commandInfo = SDKCommandManager.loadCommandInfo(key);
            if (commandInfo == null) {
                continue;
            }

            // A failure on one command is logged and the remaining commands are still checked.
            try {
                int threadId = commandInfo.threadID;
                if (crashInfos.containsKey(threadId)) {
                    CrashDetail crashDetail = crashInfos.get(threadId);
                    if (crashDetail != null) {
                        // Several commands that ran on the same crashed thread each get an entry
                        // with the same code and detail.
                        crashes.add(new CrashEngineInfo.CrashInfo(commandInfo.commandID,
                                commandInfo.requestTime,
                                crashDetail.errCode,
                                crashDetail.detail));
                    }
                }
            } catch (Exception ex) {
                SDKLogger.normalLog("CrashInfoFinder", "fail to get crash info. " + ex.toString());
            }
        }

        CrashEngineInfo crashEngineInfo = null;
        if (crashes.size() > 0) {
            crashEngineInfo = new CrashEngineInfo(engineID, crashes);
        }
        return crashEngineInfo;
    }

    /**
     * A file named "pid" in the command log directory, which writeCommandLog hands to
     * SDKCommandManager.claimDirectory.
     */
    static String getPidFilePath(Context context) {
        return SDKContext.getCommnandLogDirectory(context) + File.separator + "pid";
    }
}
