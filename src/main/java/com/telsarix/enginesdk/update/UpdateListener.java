package com.telsarix.enginesdk.update;

/**
 * Listener that is notified about the status change of update. When started update, will be notified whether the update process.
 */
public interface UpdateListener {
	/**
	 * progress is 0 to 100; state is the value from calcUpdateState.
	 */
	public void onProgress(int progress, int state, int downCount, int totalDown, int copyCount, int totalCopy);
	public void onComplete(int resultCode, UpdateResult res);
	public void onSkipped(int resultCode, UpdateResult res);
	public void onError(int resultCode, UpdateResult res);
}
