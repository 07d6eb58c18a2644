package com.telsarix.enginesdk.update;

import android.annotation.TargetApi;

/**
 * Update result class.
 */
public class UpdateResult extends ResultBase implements Cloneable {
	int downCount;
	int totalDown;
	int copyCount;
	int totalCopy;
	int authResult;

	String updatedFiles[];

	public UpdateResult() {
		super();
		downCount = totalDown = copyCount = totalCopy = 0;
		value = 0;
		// getCode resolves the value by this code; it stays 2 until the engine fills it.
		authResult = 2;
		updatedFiles = null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("down: ").append(downCount);
		sb.append("\ntotal down: ").append(totalDown);
		sb.append("\ncopy: ").append(copyCount);
		sb.append("\ntotal copy: ").append(totalCopy);
		sb.append("\nauth result: ").append(authResult);
		sb.append("\nremain days: ").append(value);

		if (updatedFiles != null && updatedFiles.length > 0) {
			for (String f : updatedFiles)
				sb.append("\nupdated: ").append(f);
		}
		return sb.toString();
	}

	@TargetApi(9)
	UpdateResult copyResult() {
		UpdateResult newObj = null;
		try {
			newObj = (UpdateResult)this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return newObj;
	}

	/**
	 * Get the count of file downloaded.
	 * 
	 * @return default 0
	 */
	public int getDownCount() {
		return downCount;
	}

	/**
	 * Get the total count of the files to download.
	 * 
	 * @return default 0
	 */
	public int getTotalDown() {
		return totalDown;
	}

	/**
	 * Get the count of file copied.
	 * 
	 * @return default 0
	 */
	public int getCopyCount() {
		return copyCount;
	}

	/**
	 * Get the total count of the files to copy.
	 * 
	 * @return default 0
	 */
	public int getTotalCopy() {
		return totalCopy;
	}

	@Override
	public int getCode() {
		return super.resolveValue(authResult);
	}

	/**
	 * Null until the engine fills it.
	 */
	protected String[] getUpdatedFiles() {
		return updatedFiles;
	}
}
