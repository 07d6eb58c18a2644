/*
 * Builds a Logger.LogDelegate that writes info, warning and error lines to android.util.Log. Each
 * call's tag gets the tag given to setTag as a prefix.
 */
package com.nhn.android.log;

import android.util.Log;

/**
 * 로그 출력 delegate 생성 (android.util.Log 로 출력)
 */
public class LogDelegateFactory {

	public static Logger.LogDelegate create() {
		return new Logger.LogDelegate() {
			// Starts empty, so until setTag is called each call's tag is used unchanged.
			private String tag = "";

			public void setTag(String tag) {
				this.tag = tag;
			}

			public void logInfo(String tag, String message) {
				Log.i(this.tag + tag, message);
			}

			public void logWarning(String tag, String message) {
				Log.w(this.tag + tag, message);
			}

			public void logError(String tag, String message) {
				Log.e(this.tag + tag, message);
			}
		};
	}
}
