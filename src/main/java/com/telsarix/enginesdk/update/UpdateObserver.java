package com.telsarix.enginesdk.update;

import com.telsarix.enginesdk.TaskObserver;

/**
 * Observer interface that is called during updating.
 */
public interface UpdateObserver extends TaskObserver {

	/**
	 * Called when the update task starts.
	 */
	void onUpdateStart();

	/**
	 * Called on finished the update and processing authentication.
	 * 
	 * @param updateResultCode
	 * @return Authentication result
	 */
	int authenticate(int updateResultCode);

	/**
	 * Called on finished authentication.
	 *
	 * @param resultCode
	 * @param res
	 */
	void onAuthResult(int resultCode, UpdateResult res);
}
