package com.telsarix.enginesdk.update;

/**
 * Progress of a running update, filled by the engine. The native side reads the fields by the
 * names in ST.n (slots 69 to 72).
 */
public class UpdateStatus {
    int started;
    int completed;
    int failed;
    int cancelled;

    /** Current download count. */
    public int getDownCount() {
        return started;
    }

    /** Current copy count. */
    public int getCopyCount() {
        return completed;
    }

    /** Total download count. */
    public int getTotalDown() {
        return failed;
    }

    /** Total copy count. */
    public int getTotalCopy() {
        return cancelled;
    }
}
