package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;

/**
 * Process-wide singleton; the native library is loaded once when the class is first used, and a
 * load failure is ignored here.
 */
public class AuthManager {
	private static AuthManager instance = null;
	private AuthManager() { }
	
	static {
		try {
			System.loadLibrary("authmanager");
		}catch(Throwable t) { }
	}
	
	public static AuthManager getInstance(Context context) {
		if (instance == null) {
			synchronized (AuthManager.class) {
				if (instance == null) {
					instance = new AuthManager();
					
					// If initAuth throws an Exception, instance is cleared so a later call
					// retries, and this call returns null.
					try {
						instance.initAuth(context.getPackageName());
					}catch(Exception e) {
						instance = null;
					}
				}
			}
		}
		return instance;
	}
	
	
	public String getAuthKey() {		
		String strRtn = createAuthKey();
		return strRtn;
	}

	private native String createAuthKey();
	private native int initAuth(String packageName);
}
