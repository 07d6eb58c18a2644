/*
 * One shared instance holds a set of OPERATION_FLAG bits; setFlags replaces the whole set and
 * hasFlag tests bits against it.
 */
package com.telsarix.enginesdk;

class SDKOperationManager {
    private static SDKOperationManager instance = new SDKOperationManager();
    private int flags;

    protected static SDKOperationManager getInstance() {
        return instance;
    }

    protected void setFlags(int flags) {
        this.flags = flags;
    }

    protected boolean hasFlag(int target) {
        // True when any bit of target is set, so hasFlag(PUA_SCAN | CLOUD_SCAN) holds when flags
        // is 0x08 alone.
        return (target & this.flags) > 0;
    }

    protected static class OPERATION_FLAG {
        protected static final int PUA_SCAN = 0x01;
        protected static final int SPECIFIED_PATH_SCAN = 0x02;
        protected static final int R_SCAN = 0x4;
        protected static final int CLOUD_SCAN = 0x08;
        protected static final int RC_DETECT_REMOTE = 0x10;
        protected static final int RC_DETECT_TAMPER = 0x20;
        protected static final int RC_REMOTE_ONLY = 0x40;
    }
}
