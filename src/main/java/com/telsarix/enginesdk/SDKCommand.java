/*
 * Defines integer command codes for four engine modules, each in its own nested class: a manager,
 * an updater, an anti-virus engine and a root checker. Codes are unique only within their own
 * class, so the same number means different commands in different modules: 9 is UNLOAD_REQUEST for
 * the manager but CANCEL for the updater. A code must therefore always be read together with its
 * module. Each module repeats a common base of 0 to 5 for lifecycle and version queries and uses
 * 20 for CHECK_PATCH. Values from 30 upward mark the request, in-progress and done stages of
 * longer operations.
 */
package com.telsarix.enginesdk;

/**
 * This is SDK command Interfaces.
 */
@SuppressWarnings({"SpellCheckingInspection", "UnusedDeclaration"})
public class SDKCommand {
    // Manager codes: 0 to 8 cover lifecycle, version and restore calls, 9 to 11 are the three
    // stages of an unload, and 12 to 15 and 30 cover reporting.
    public static final class MANAGER {
        public static final int INITIALIZE = 0;
        public static final int LOAD = 1;
        public static final int UNLOAD = 2;
        /**
         * The unload stages run 9 for the request, 10 while it is under way and 11 when done,
         * though they are declared out of that order here.
         */
        public static final int UNLOAD_DOING = 10;
        public static final int UNLOAD_DONE = 11;
        public static final int UNLOAD_REQUEST = 9;
        public static final int GET_MIN_SUPPORTED_API_LEVEL = 3;
        public static final int GET_MAX_SUPPORTED_API_LEVEL = 4;
        public static final int GET_VERSION_ALL = 5;
        public static final int GET_ENGINE = 6;
        public static final int RESTORE = 7;
        public static final int RESTORE_STATIC = 8;
        public static final int PREPARE_REPORT = 12;
        public static final int REPORT = 13;
        public static final int SET_CRASH_ENGINE_INFOS = 14;
        public static final int SEND_CRASH_REPORT = 15;
        public static final int CHECK_PATCH = 20;
        public static final int REPORT_SERVICE_CREATE = 30;
    }

    // Updater codes: 6 and 7 return versions, and 8 to 11 start or cancel an update or an
    // authentication.
    public static final class UPDATER {
        public static final int INITIALIZE = 0;
        public static final int LOAD = 1;
        public static final int UNLOAD = 2;
        public static final int GET_MIN_SUPPORTED_API_LEVEL = 3;
        public static final int GET_MAX_SUPPORTED_API_LEVEL = 4;
        public static final int GET_VERSION_ALL = 5;
        public static final int GET_SUAREZ_VERSION = 6;
        public static final int GET_ENGINE_VERSION = 7;
        public static final int UPDATE = 8;
        public static final int CANCEL = 9;
        public static final int AUTHENTICATE = 10;
        public static final int AUTHENTICATION_CANCEL = 11;
        public static final int CHECK_PATCH = 20;
        public static final int SET_ENGINE_INFO = 21;

        /**
         * Update stages 30 to 33 are request, work inside a worker, work in progress and
         * completion; any new code must avoid these values.
         */
        public static final int UPDATE_REQUEST = 30;
        public static final int UPDATE_DOING_IN_WORKER = 31;
        public static final int UPDATE_DOING = 32;
        public static final int UPDATE_DONE = 33;

        /**
         * Authentication stages 34 to 36 have no plain doing stage, only a worker stage between
         * request and done.
         */
        public static final int AUTHENTICATE_REQUEST = 34;
        public static final int AUTHENTICATE_DOING_IN_WORKER = 35;
        public static final int AUTHENTICATE_DONE = 36;

        public static final int SEND_HTTPS_REQUEST = 37;
    }

    // Anti-virus codes: 8 to 14 are direct scan, cancel and file-sending calls, and most of them
    // get a request, doing, done triple from 30 to 44.
    public static final class ANTI_VIRUS {
        public static final int INITIALIZE = 0;
        public static final int LOAD = 1;
        public static final int UNLOAD = 2;
        public static final int GET_MIN_SUPPORTED_API_LEVEL = 3;
        public static final int GET_MAX_SUPPORTED_API_LEVEL = 4;
        public static final int GET_VERSION_ALL = 5;
        public static final int GET_SIGNATURE_VERSION = 6;
        public static final int GET_ENGINE_VERSION = 7;
        public static final int SCAN_FILE = 8;
        public static final int SCAN_LIST = 9;
        public static final int CANCEL = 10;
        public static final int GET_READ_FILE_COUNT_TO_SEND = 11;
        public static final int SET_ALLOW_FILE_SENDING = 12;
        public static final int SEND_FILES = 13;
        public static final int STOP_SENDING_FILES = 14;
        public static final int CHECK_PATCH = 20;
        public static final int SET_ENGINE_INFO = 21;

        /**
         * Each triple is three consecutive numbers in request, doing, done order, so scanning a
         * file uses 30 to 32 and stopping file sending ends at 44.
         */
        public static final int SCAN_FILE_REQUEST = 30;
        public static final int SCAN_FILE_DOING = 31;
        public static final int SCAN_FILE_DONE = 32;

        public static final int SCAN_LIST_REQUEST = 33;
        public static final int SCAN_LIST_DOING = 34;
        public static final int SCAN_LIST_DONE = 35;

        public static final int CANCEL_REQUEST = 36;
        public static final int CANCEL_DOING = 37;
        public static final int CANCEL_DONE = 38;

        public static final int SEND_FILES_REQUEST = 39;
        public static final int SEND_FILES_DOING = 40;
        public static final int SEND_FILES_DONE = 41;

        public static final int STOP_SENDING_FILES_REQUEST = 42;
        public static final int STOP_SENDING_FILES_DOING = 43;
        public static final int STOP_SENDING_FILES_DONE = 44;
    }

    // Root-checker codes: 8 to 14 start, repeat, stop or synchronously run a check, or fetch
    // tamper data.
    public static final class ROOT_CHECKER {
        public static final int INITIALIZE = 0;
        public static final int LOAD = 1;
        public static final int UNLOAD = 2;
        public static final int GET_MIN_SUPPORTED_API_LEVEL = 3;
        public static final int GET_MAX_SUPPORTED_API_LEVEL = 4;
        public static final int GET_VERSION_ALL = 5;
        public static final int GET_SIGNATURE_VERSION = 6;
        public static final int GET_ENGINE_VERSION = 7;
        public static final int START_CHECK = 8;
        public static final int START_CHECK_REPEAT = 9;
        public static final int STOP_CHECK = 10;
        public static final int GET_TAMPER_INIT_DATA = 11;
        public static final int GET_TAMPER_VERIFICATION_DATA = 12;
        public static final int GET_TAMPER_RESULT = 13;
        public static final int SYNC_CHECK = 14;
        public static final int CHECK_PATCH = 20;
        public static final int SET_ENGINE_INFO = 21;

        /**
         * Auth token codes sit in the 40s, and 44 is not assigned in this class. The token
         * operations have request and doing stages but no done stage.
         */
        public static final int GET_AUTH_TOKEN = 40;
        public static final int VERIFY_AUTH_TOKEN = 41;
        public static final int GET_AUTH_TOKEN_REQUEST = 42;
        public static final int GET_AUTH_TOKEN_DOING = 43;
        public static final int VERIFY_AUTH_TOKEN_REQUEST = 45;
        public static final int VERIFY_AUTH_TOKEN_DOING = 46;

        /**
         * Check stages take 30 to 35, below the token codes even though they are declared after
         * them.
         */
        public static final int START_CHECK_REQUEST = 30;
        public static final int START_CHECK_DOING = 31;
        public static final int START_CHECK_DONE = 32;

        public static final int START_CHECK_REPEAT_REQUEST = 33;
        public static final int START_CHECK_REPEAT_DOING = 34;
        public static final int START_CHECK_REPEAT_DONE = 35;

        /**
         * HTTPS requests use 47 here but 37 in the updater.
         */
        public static final int SEND_HTTPS_REQUEST = 47;
    }
}
