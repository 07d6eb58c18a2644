package com.telsarix.enginesdk.update;

/**
 * Notifies the result and progress of an update request.
 */
public interface UpdateCallback {
    /**
     * Callback for notifying the update process result and progress status.
     *
     * @param resultCode Process result code.
     * @param element    Target element.
     * @param resultInfo Current event-related info. object.
     */
    void onResult(int resultCode, AuthElement element, ResultBase resultInfo);
}
