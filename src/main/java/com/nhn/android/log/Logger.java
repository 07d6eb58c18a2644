/*
 * Static logging facade: every log call is forwarded to one LogDelegate, created once when the
 * class initializes, and setTag both stores the tag and passes it to that delegate. The enabled
 * flag is only reported by isEnabled and is not read by the log methods, so callers check it
 * themselves before logging.
 */
package com.nhn.android.log;

/**
 * 로그 출력용 클래스
 */
public class Logger {

	public interface LogDelegate {

		public void setTag(String tag);

		public void logInfo(String tag, String message);

		public void logWarning(String tag, String message);

		public void logError(String tag, String message);

	}

	public static void setEnabled(boolean enable) {
		Logger.enabled = enable;
	}

	public static boolean isEnabled() {
		return Logger.enabled;
	}

	public static void setTag(String tag) {
		Logger.tag = tag;
		delegate.setTag(tag);
	}

	private static boolean enabled = true;

	private static String tag = "";

	private static LogDelegate delegate = LogDelegateFactory.create();

	public static void logInfo(String tag, String message) {
		delegate.logInfo(tag, message);
	}

	public static void logWarning(String tag, String message) {
		delegate.logWarning(tag, message);
	}

	public static void logError(String tag, String message) {
		delegate.logError(tag, message);
	}

	/**
	 * Logs the exception's string form, then one error line for each stack frame, all under the
	 * tag "Exception"; a null exception logs nothing.
	 */
	public static void logException(Exception e) {
		// 전달된 exception이 없는 경우
		if (e == null) {
			return;
		}

		// exception 출력
		final String E = "Exception";
		logError(E, e.toString());

		StackTraceElement[] stackTraceElement = e.getStackTrace();

		for (int i = 0; i < stackTraceElement.length; i++) {
			logError(E, stackTraceElement[i].toString());
		}
	}

}
