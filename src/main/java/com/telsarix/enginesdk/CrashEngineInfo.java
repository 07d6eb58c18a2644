package com.telsarix.enginesdk;

import java.util.ArrayList;

/**
 * The crashes an earlier process had in the commands of one engine (module ID).
 */
public class CrashEngineInfo {
    public final int engineID;
    public final ArrayList<CrashInfo> infoList;

    CrashEngineInfo(int engineID, ArrayList<CrashInfo> infoList) {
        this.engineID = engineID;
        this.infoList = infoList;
    }

    /**
     * errCode is the fatal signal or the Java exception code, detail the first frame.
     */
    public static class CrashInfo {
        public final int commandID;
        public final long requestTime;
        public final int errCode;
        public final String detail;

        CrashInfo(int commandID, long requestTime, int errCode, String detail) {
            this.commandID = commandID;
            this.requestTime = requestTime;
            this.errCode = errCode;
            this.detail = detail;
        }
    }
}
