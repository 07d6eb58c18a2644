package com.nhn.android.http;

import com.nhn.android.log.Logger;

import java.util.List;
import java.util.Map;

/**
 * HTTP 응답 헤더에서 문자 집합 정보를 추출한다.
 */
public class HttpCharsetParser {
	/**
	 * HTTP 응답 헤더에서 문자 집합 정보를 추출한다.<br>
	 * <br>
	 * 응답 헤더에 문자 집합 정보가 없으면 UTF-8을 기본 문자집합으로 사용한다.
	 */
	public static String parseCharset(Map<String, List<String>> headerMap) {
		String charset = "utf-8";
		// Keys are compared case-insensitively. A null key, like the status line from
		// HttpURLConnection, never matches.
		for (String key : headerMap.keySet()) {
			if ("Content-Type".equalsIgnoreCase(key)) {
				List<String> values = headerMap.get(key);
				for (String value : values) {
					String[] kvsArray = value.split(";");
					if (kvsArray != null) {
						for (String kvs : kvsArray) {
							if (kvs.contains("charset")) {
								String[] kv = kvs.split("=");
								// Takes the text after "=" only when it is longer than two
								// characters, so "text/html; charset=euc-kr" yields "euc-kr".
								if (kv != null && kv.length > 1 && kv[1].length() > 2) {
									charset = kv[1];
								}
							}
						}
					}

					if (Logger.isEnabled()) {
						Logger.logInfo("HttpConnectionUtil",
								"encoding type from response : " + charset);
					}
				}
			}
		}

		return charset;
	}
}
