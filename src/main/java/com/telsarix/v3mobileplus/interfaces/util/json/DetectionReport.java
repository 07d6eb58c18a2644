package com.telsarix.v3mobileplus.interfaces.util.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 탐지 결과를 JSON 문자열(toString)로 만드는 보고 객체
 */
public class DetectionReport extends JSONObject {
	public void putInt(String key, int value) throws JSONException {
		put(key, value);
	}

	public void putString(String key, String value) throws JSONException {
		put(key, value);
	}
}
