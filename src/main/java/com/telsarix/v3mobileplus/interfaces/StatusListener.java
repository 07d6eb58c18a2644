package com.telsarix.v3mobileplus.interfaces;

/**
 * @brief V3mobileplus 설치 및 서비스 연결 상태를 확인하기 위한 listener interface
 */
public interface StatusListener {
	/**
	 * Called when the target package is installed after openStore.
	 */
	void onPackageAdded();

	void onStateChanged(boolean isAvailable);

	void onConnected();
}
