/*
 * Defines the SDK's integer result codes as plain static constants. Zero means success, a few
 * small positives report outcomes that are not errors, and every failure is negative, so a caller
 * such as SDKContext.initialize can treat ret < 0 as failure. Failures are grouped by range: small
 * general codes, file and format codes from -230 to -401, update codes near -1000 and -1100, -2000
 * codes mostly under RC names, and -3000 codes under MGR names. No two constants share a value, so
 * all of them can serve as switch labels.
 */
package com.telsarix.enginesdk;

public class SDKResultCode {
    /**
     * -1 is the generic failure, separate from the more specific negative codes below.
     */
    public static final int ERR_FAILURE = -1;
    public static final int ERR_NOERROR = 0;
    /**
     * Only these three values are positive; they pass a ret < 0 check.
     */
    public static final int RET_PENDING = 1;
    public static final int RET_ALREADY = 2;
    public static final int RET_DEACTIVATED = 3;
    /**
     * Cancellation and callback codes sit at -100 to -102, apart from the small general errors.
     */
    public static final int RET_CANCEL = -100;
    public static final int RET_INVALID_CALLBACK = -101;
    public static final int RET_CANCEL_WAITING = -102;
    public static final int RET_CLASSDATA_NULL = -273;
    public static final int RET_INVALID_CLASSNAME = -274;

    /**
     * General errors use -2 to -26 across this block and the later ones, not in numeric order;
     * RET_NOT_INITIALIZED (-17) comes before RET_ALREADY_INITIALIZED (-16).
     */
    public static final int RET_DUPLICATION = -2;
    public static final int RET_TIMED_OUT = -4;
    public static final int RET_MEMORY_ALLOCATION_FAIL = -10;
    public static final int RET_INTERNAL_ERROR = -11;
    public static final int RET_ENGINE_ERROR = -12;
    public static final int RET_JAVA_ERROR = -13;
    public static final int RET_NOT_INITIALIZED = -17;
    public static final int RET_ALREADY_INITIALIZED = -16;
    public static final int RET_NOT_SUPPORTED = -18;
    public static final int RET_NETWORK_NOT_CONNECTED = -19;
    public static final int RET_PERMISSION_DENIED = -26;

    /**
     * File and format failures cluster in -250 to -275, and RET_DEX_PARSING_ERROR (-271) appears
     * further down; load and patch codes sit at -300 and -401.
     */
    public static final int RET_ERR_FILE_OPEN = -250;
    public static final int RET_ERR_FILE_READ = -251;
    public static final int RET_ERR_FILE_WRITE = -252;
    public static final int RET_ERR_FILE_LENGTH = -253;
    public static final int RET_INVALID_MAGIC = -270;
    public static final int RET_OVER_SIZE = -272;
    public static final int RET_PATCH_REQUIRED = -401;
    public static final int RET_OPERATION_DELAYED = -275;
    public static final int RET_LOAD_FAILED = -300;

    /**
     * This block fills more slots of the small general range: -3 and -14 to -25.
     */
    public static final int RET_INVALID_PARAM = -15;
    public static final int RET_INVALID_HANDLE = -14;
    public static final int RET_NO_MORE_DATA = -25;
    public static final int RET_DATA_TOO_LONG = -20;
    public static final int RET_DATA_TOO_SHORT = -22;
    public static final int RET_INVALID_FORMAT = -24;
    public static final int RET_NO_ENTRY = -23;
    public static final int RET_BUSY = -3;

    /**
     * Update codes cover -1000 to -1052 and -1101 to -1111, declared out of numeric order, so look
     * values up by name rather than by position.
     */
    public static final int RET_UP_INVALID_PARAMETER = -1000;
    public static final int RET_UP_FAIL_NETWORK_OPT = -1001;
    public static final int RET_UP_UNLOADED = -1002;
    public static final int RET_UP_INVALID_LICENSE = -1011;
    public static final int RET_UP_INVALID_CODE_FILE = -1012;

    public static final int RET_UP_LICENSE_EXPIRED = -1043;
    public static final int RET_UP_UPDATE_RESULT_SETTING_FAIL = -1035;
    public static final int RET_UP_CANCEL_DOWNLOAD = -1031;
    public static final int RET_UP_AUTHENTICATION_FAIL = -1033;
    public static final int RET_UP_CANCEL_FAIL_NOT_SZ_RUNNING = -1052;

    public static final int RET_UP_FILE_DOWNLOAD_FAIL = -1102;
    public static final int RET_UP_NETWORK_CHANGED = -1036;
    public static final int RET_UP_ABNORMAL_TERMINATION = -1034;
    public static final int RET_UP_AUTH_SERVER_ACK_ERROR = -1101;
    public static final int RET_UP_SZ_ENGINE_ADD_ERROR = -1110;
    public static final int RET_UP_SZ_UNKNOWN_ERROR = -1111;

    public static final int RET_UP_FILE_DOWNLOAD_INIT_ERROR = -1032;
    public static final int RET_UP_FILE_CHANGE_INIT_ERROR = -1042;

    public static final int RET_UP_FILE_COPY_FAIL = -1103;
    public static final int RET_UP_CANCEL_FAIL_IN_ARM_TRANSLATOR = -1051;
    public static final int RET_UP_SZ_SELF_UPDATE_ERROR = -1108;
    public static final int RET_UP_SZ_DS_SVR_ERROR = -1107;
    public static final int RET_UP_SZ_FILE_MANAGER_ERROR = -1106;
    public static final int RET_UP_SZ_CONF_FILE_ERROR = -1105;
    public static final int RET_UP_SZ_CONF_FILE_NOT_FOUND = -1104;
    public static final int RET_UP_SZ_META_FILE_ERROR = -1109;

    /**
     * The numbers in the trailing comments count entries, not values; no constant uses -3012, so
     * entry 13 is -3013.
     */
    public static final int RET_MGR_INVALID_STATE = -3000;          // 1. 현재의 동작 상태(UpdateEngine/RootChecker)와는 맞지 않는 접근
    public static final int RET_MGR_MODULE_NOT_INITIALIZED = -3001; // 2. 미 초기화된 모듈 접근
    public static final int RET_MGR_ALREADY_PERFORMED = -3002;      // 3. 이미 동작 중임
    public static final int RET_MGR_LOADENGINE_FAIL = -3003;        // 4. Update(or RootChecker) 엔진모듈 작업에 실패함
    public static final int RET_MGR_ALREADY_OPENED = -3004;         // 5. 이미 열린 객체
    public static final int RET_MGR_SYMBOL_NOT_FOUND = -3005;       // 6. 해당 모듈에 필요한 심볼을 찾을 수 없음
    public static final int RET_MGR_MODULE_BUSY = -3006;            // 7. 해당 모듈은 사용 중임
    public static final int RET_MGR_MUTEX_ERROR = -3007;            // 8. Mutex 처리 오류
    public static final int RET_MGR_NOT_MATCHED = -3008;            // 9. Key, Mutex 불일치
    public static final int RET_MGR_INVALID_LICENSE = -3009;        // 10. Update License 확인 오류
    public static final int RET_MGR_UPDATE_FAIL = -3010;            // 11. Update(Patch) 과정 에러 발생
    public static final int RET_MGR_FILE_NOT_EXIST = -3011;         // 12. 파일 존재하지 않음
    public static final int RET_MGR_FILE_OPEN_FAIL = -3013;         // 13. 파일 Open 실패
    public static final int RET_MGR_FILE_SEEK_FAIL = -3014;         // 14. 파일 SEEK 실패
    public static final int RET_MGR_FILE_IO_FAIL = -3015;           // 15. 파일 IO 실패
    public static final int RET_MGR_FILE_CLOSE_FAIL = -3016;        // 16. 파일 CLOSE 실패
    public static final int RET_MGR_RESTORE_REQUIRED = -3017;       // 17. 백업 필요
    public static final int RET_MGR_ALREADY_EXISTS = -3018;         // 18. 백업 파일, 디렉토리 등 존재

    /**
     * These fill gaps left above: -21 in the small range, -230 to -232, and -271 beside the file
     * and format codes.
     */
    public static final int RET_DEX_PARSING_ERROR = -271;
    public static final int RET_NETWORK_NOT_SUPPORTED_TYPE = -21;
    public static final int RET_INVALID_DATA = -231;
    public static final int RET_STR_TRUNCATED = -230;
    public static final int RET_BAD_RULE_FORMAT = -232;
    /**
     * -2001 to -2012 run without gaps; the last one has a TDS name instead of RC.
     */
    public static final int RET_RC_RULE_FILE_ERROR = -2001;
    public static final int RET_RC_JAVA_CALLSTACK_ERROR = -2002;
    public static final int RET_RC_NATIVE_CALLSTACK_ERROR = -2003;
    public static final int RET_RC_TAMPER_DETECTED = -2004;
    public static final int RET_RC_ROOTCHECKED = -2005;
    public static final int RET_RC_INVALID_RULE_CATEGORY = -2006;
    public static final int RET_RC_CACHE_TABLE_INIT_ERROR = -2007;
    public static final int RET_RC_ROOTCHECKED_TAMPERED = -2008;
    public static final int RET_RC_VERIFICATION_FAILURE = -2009;
    public static final int RET_RC_INTERNAL_SERVER_ERROR = -2010;
    public static final int RET_RC_STOLEN_TDD = -2011;
    public static final int RET_TDS_SESSION_NOT_FOUND = -2012;

    /**
     * -400 and -301 sit beside RET_PATCH_REQUIRED (-401) and RET_LOAD_FAILED (-300), which are
     * declared earlier.
     */
    public static final int RET_PATCH_EXIST = -400;
    public static final int RET_UNLOAD_FAILED = -301;
}
