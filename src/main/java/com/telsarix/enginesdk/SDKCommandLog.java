/*
 * Builds and prints one comma-separated log line for each stage of an SDK command (start, done or
 * thrown), tagged with a module ID, a callback flag and a command number. An instance holds fixed
 * module, callback and command values plus mutable status, result and line-number fields. Each
 * print method sets all three mutable fields before printing, so one instance can be reused for a
 * command's start, done and throw lines.
 */
package com.telsarix.enginesdk;

import android.util.Log;

/**
 * SDK command Log class
 */
@SuppressWarnings("SpellCheckingInspection")
public class SDKCommandLog {
    private static final String TAG = "MSDK";

    public static final int MODULE_ID_MGR = 0;
    public static final int MODULE_ID_AV = 1;
    public static final int MODULE_ID_RC = 2;
    public static final int MODULE_ID_UP = 3;
    /**
     * Exclusive upper bound for module IDs; the valid IDs are 0 to 3.
     */
    public static final int MODULE_ID_MAX = 4;

    private static final String SEPARATOR = ",";

    private int module;
    private int callback;
    private int command;
    private int status = 0;
    private int result = 0;
    private int lineNumber = 0;

    /**
     * Zero, used for the result and line number when neither applies and for exceptions with no
     * mapped code.
     */
    private static final int NOT_AVAILABLE = 0;

    static final int NON_CALLBACK = 0;
    static final int CALLBACK = 1;

    static final int STATUS_START = 0;
    static final int STATUS_DONE = 1;
    static final int STATUS_THROW = 2;

    public SDKCommandLog(int module, boolean isCallback, int command) {
        // Rejects IDs outside 0 to 3, so 4 or -1 throws before any field is set.
        if (MODULE_ID_MAX <= module || module < MODULE_ID_MGR) {
            throw new IllegalArgumentException("Invalid Module ID for SDKCommandLogger.");
        }

        this.module = module;
        this.command = command;
        this.callback = isCallback ? CALLBACK : NON_CALLBACK;
    }

    /**
     * Clears result and line number so values from an earlier done or throw line do not leak into
     * the start line.
     */
    public void printStart() {
        status = STATUS_START;
        result = NOT_AVAILABLE;
        lineNumber = NOT_AVAILABLE;
        Log.i(TAG, this.toString());
    }

    public void printDone(int result) {
        status = STATUS_DONE;
        this.result = result;
        lineNumber = NOT_AVAILABLE;
        Log.i(TAG, this.toString());
    }

    /**
     * A null throwable prints nothing and leaves the previous field values unchanged.
     */
    public void printThrowable(Throwable throwable) {
        if (throwable == null) {
            return;
        }

        status = STATUS_THROW;
        setThrowableCode(throwable);
        setLineNumber(throwable);
        Log.i(TAG, this.toString());
    }

    /**
     * Fields appear in the order module, callback, command, status, result, line number. For
     * module 1, a callback, command 8 and printDone(0), the line is 1,1,8,1,0,0.
     */
    @Override
    public String toString() {
        return String.valueOf(module) + SEPARATOR + callback + SEPARATOR + command + SEPARATOR + status + SEPARATOR + result + SEPARATOR + lineNumber;
    }

    /**
     * Records the line of the top stack frame, which is where the throwable was created; the
     * standard library reports a negative value when that line is unknown.
     */
    private void setLineNumber(Throwable throwable) {
        lineNumber = 0;

        if (null != throwable) {
            StackTraceElement[] stackTraceElements = throwable.getStackTrace();
            if (null != stackTraceElements)
                lineNumber = stackTraceElements[0].getLineNumber();
        }
    }

    /**
     * Matches the exact runtime class name, not the type hierarchy, so a subclass that is not
     * listed maps to 0 rather than to its parent's code. Codes 1 to 19 are standard exception
     * classes, and 100 to 102 are names held in ErrorCodes.ExceptionNames.
     */
    private void setThrowableCode(Throwable throwable) {
        String name = throwable.getClass().getName();

        if (name.equals("java.lang.IllegalStateException")) {
            result = 1;
        } else if (name.equals("java.lang.IllegalArgumentException")) {
            result = 2;
        } else if (name.equals("java.security.InvalidParameterException")) {
            result = 3;
        } else if (name.equals("java.util.InvalidPropertiesFormatException")) {
            result = 4;
        } else if (name.equals("java.lang.UnsupportedOperationException")) {
            result = 5;
        } else if (name.equals("java.lang.NullPointerException")) {
            result = 6;
        } else if (name.equals("java.lang.Exception")) {
            result = 7;
        } else if (name.equals("java.io.IOException")) {
            result = 8;
        } else if (name.equals("java.io.FileNotFoundException")) {
            result = 9;
        } else if (name.equals("org.json.JSONException")) {
            result = 10;
        } else if (name.equals("java.util.NoSuchElementException")) {
            result = 11;
        } else if (name.equals("java.security.SignatureException")) {
            result = 12;
        } else if (name.equals("java.security.NoSuchAlgorithmException")) {
            result = 13;
        } else if (name.equals("java.io.UnsupportedEncodingException")) {
            result = 14;
        } else if (name.equals("java.lang.InstantiationException")) {
            result = 15;
        } else if (name.equals("java.lang.ExceptionInInitializerError")) {
            result = 16;
        } else if (name.equals("android.os.RemoteException")) {
            result = 17;
        } else if (name.equals("java.lang.RuntimeException")) {
            result = 18;
        } else if (name.equals("java.lang.SecurityException")) {
            result = 19;
        } else if (name.equals(ErrorCodes.ExceptionNames.integrityExceptionName)) {
            result = 100;
        } else if (name.equals(ErrorCodes.ExceptionNames.invalidDataExceptionName)) {
            result = 101;
        } else if (name.equals(ErrorCodes.ExceptionNames.engineExceptionName)) {
            result = 102;
        } else {
            result = NOT_AVAILABLE;
        }
    }
}
