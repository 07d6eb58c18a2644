package com.telsarix.v3mobileplus.interfaces;

import java.util.List;

/**
 * @brief V3MobilePlus 서비스가 전달한 결과 항목 목록을 받기 위한 listener interface
 */
public interface ItemsListener {
	/**
	 * Called from the binder callback, so it runs on a binder thread.
	 */
	void onItems(List<ResultItem> items);
}
