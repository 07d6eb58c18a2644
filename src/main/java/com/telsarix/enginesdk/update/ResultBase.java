package com.telsarix.enginesdk.update;

/**
 * Info. on the result value
 */
public class ResultBase {
    protected int code;
    protected int value;
    protected String message;
    protected int extra;

    ResultBase() {
    }

    public ResultBase(int code, int value, String message) {
        this.code = code;
        this.value = value;
        this.message = message;
    }

    /**
     * Returns the process result code.
     *
     * @return int Process result code
     */
    public int getCode() {
        // This returns the value field resolved by code, not the code field.
        return resolveValue(code);
    }
    public int getExtra(){
        return extra;
    }

    // For code 55 the value is returned as is; otherwise negative values become 0.
    protected int resolveValue(int code){
        // For example, value -3 gives -3 when code is 55 and 0 otherwise; value 4 gives 4 either
        // way.
        switch (code) {
            case 55:
                return value;
            default:
                if (value < 0) {
                    return 0;
                }
                return value;
        }
    }

}
