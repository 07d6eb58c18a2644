/*
 * Static logging wrappers around android.util.Log, all switched by one debugEnabled flag. Every
 * method returns without logging while the flag is false, and any exception thrown while logging
 * is printed instead of propagated.
 */
package kr.go.velrilin.worknet.util;

import android.util.Log;

/**
 * 로그 출력을 하기위한 클래스 
 */
public class Logger {

	/** 디버그 로그 출력 모드 on/off */
    private static boolean debugEnabled;
    
    /**
     * debug level 로그 출력 
     */
	public static void debug(final String tag, final String message) {
		if( ! debugEnabled ) {
			return;
		}
        try {
        	// Debug messages are written through info, so they appear at info level.
        	info(tag, message);
        } catch (NullPointerException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * info level 출력 
     */
	public static void info(final String tag, final String message) {
		if( ! debugEnabled ) {
			return;
		}
        try {
        	Log.i(tag, message);
        } catch (NullPointerException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * error level로 로그 출력 
     */
	public static void error(final String tag, final String message) {
		if( ! debugEnabled ) {
			return;
		}
        try {
        	Log.e(tag, message);
        } catch (NullPointerException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
