package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;

/**
 * Process-wide singleton; the native library is loaded once when the class is first used, and a
 * load failure is ignored here.
 */
public class AuthManager {
	private static volatile AuthManager instance = null;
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
					AuthManager created = new AuthManager();
					
					// instance is published only after initAuth returns. If initAuth throws an
					// Exception, instance stays null so a later call retries, and this call returns null.
					try {
						created.initAuth(context.getPackageName());
						instance = created;
					}catch(Exception e) {
						instance = null;
					}
				}
			}
		}
		return instance;
	}
	
	
	public String getAuthKey() {		
		return createAuthKey();
	}

	private native String createAuthKey();
	private native int initAuth(String packageName);
}
