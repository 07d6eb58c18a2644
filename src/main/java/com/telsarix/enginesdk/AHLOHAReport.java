/*
 * An immutable report of a fault, built through Builder, which requires the module ID, fault type
 * and function ID to be set. The private constructor packs the fault type, module ID, function ID
 * and error ID into one int error code. It also builds a message from app metadata plus the
 * optional caller message. The no-argument constructor leaves every field zero and the message
 * null.
 */
package com.telsarix.enginesdk;

/** Report for an error, exception or crash. */
public class AHLOHAReport {
    private static final String TAG = "AHLOHAReport"; 

    static final int CRASH_CODE = 0x8000;

    /**
     * Sentinel meaning a builder field was never set; the setters reject negatives for the three
     * checked fields, so a set value can never equal it.
     */
    private static final int INT_INIT_VALUE = -17;
    private static final int MAX_PACKAGE_NAME = 20;

    private final int moduleID;
    private final int faultType;
    private final int funcID;
    private final int errID;
    private final String errMsg;
    private int errCode;
    
    AHLOHAReport() {
        this.moduleID = 0;
        this.faultType = 0;
        this.funcID = 0;
        this.errID = 0;
        this.errMsg = null;
    }
    
    private AHLOHAReport(Builder builder) {
        this.moduleID = builder.moduleID;
        this.faultType = builder.faultType;
        this.funcID = builder.funcID;
        this.errID = builder.errID;
        
        // The fault type and module ID share the top byte, the function ID's low byte fills bits
        // 16 to 23, and the error ID's low 16 bits fill the rest. Example: fault type 0x10, module
        // 3, function 5 and error 7 give 0x13050007.
        errCode = (faultType | moduleID) << 24;
        errCode |= (funcID & 0x000000ff) << 16;
        errCode |= (errID & 0x0000ffff);
        
        // create error message
        int appVersion = MetadataManager.getInt(MetadataManager.ID.METADATA_ID_APP_VERSION_CODE);
        String deviceName = MetadataManager.getString(MetadataManager.ID.METADATA_ID_DEVICE_NAME);
        String packageName = MetadataManager.getString(MetadataManager.ID.METADATA_ID_APP_PACKAGE_NAME);
        
        if (packageName != null) {
            int packageNameLength = packageName.length();
            // Keeps the last 20 characters, so a 25-character name loses its first five.
            if(packageNameLength > MAX_PACKAGE_NAME) {
                packageName = packageName.substring(packageNameLength - MAX_PACKAGE_NAME);
            }
        }
        
        StringBuilder sCustomMessage = new StringBuilder();
        // A null package or device name is appended as the text "null". The order is package,
        // version and device, then the caller message after another semicolon.
        sCustomMessage.append(packageName).append(";").append(appVersion).append(";").append(deviceName);
        
        if(builder.errMsg!=null) {
            sCustomMessage.append(";").append(builder.errMsg);
        }
        
        errMsg = sCustomMessage.toString();
    }

    public int getFaultType() {
    	return faultType;
    }

    /** SDK module ID. */
    public int getModuleID() {
    	return moduleID;
    }

    /** SDK function ID which has been called. */
    public int getFuncID() {
    	return funcID;
    }

    /** Error ID for the error, exception or crash */
    public int getErrID() {
    	return errID;
    }

    public int getErrCode() {
    	return errCode;
    }

    /** Package name, app version code, device name and the optional error message. */
    public String getErrMsg() {
    	return errMsg;
    }
    

    public static class Builder {
        private int moduleID = INT_INIT_VALUE;
        private int faultType = INT_INIT_VALUE;
        private int funcID = INT_INIT_VALUE;
        private int errID = INT_INIT_VALUE;
        private String errMsg = null;

        Builder setModuleID(int moduleID){
            if (moduleID < 0) {
                throw new IllegalArgumentException("module ID cannot be negative");
            }
            this.moduleID = moduleID;
            return this;
        }

        Builder setFaultType(int faultType) {
            if (faultType < 0) {
                throw new IllegalArgumentException("fault type cannot be negative");
            }
            this.faultType = faultType;
            return this;
        }

        Builder setFuncID(int funcID) {
            if (funcID < 0) {
                throw new IllegalArgumentException("function ID cannot be negative");
            }
            this.funcID = funcID;
            return this;
        }

        /**
         * Not checked in build, so an unset error ID stays at the sentinel.
         */
        Builder setErrID(int errID) {
            this.errID = errID;
            return this;
        }

        Builder setErrMsg(String errMsg) {
            this.errMsg = errMsg;
            return this;
        }
        
        /**
         * The checks run in this order and throw IllegalStateException for the first field still
         * at the sentinel.
         */
        public AHLOHAReport build() {
            if(moduleID == INT_INIT_VALUE) {
                throw new IllegalStateException("module id not setted");
            }

            if(faultType == INT_INIT_VALUE) {
                throw new IllegalStateException("fault type not setted");
            }

            if(funcID == INT_INIT_VALUE) {
                throw new IllegalStateException("func id not setted");
            }
            
            return new AHLOHAReport(this);
        }
    }

    /**
     * These values go into the top byte of the error code; crashType 0 leaves only the module ID
     * there.
     */
    static final class FaultType {
        static int errorType = 0x10;
        static int exceptionType = 0x20;
        static int crashType = 0;
    }
}
