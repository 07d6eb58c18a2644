/*
 * Converts an exception, or an exception class name, into a fixed integer code. Standard Java and
 * Android exceptions get 1 to 19, the SDK's own exceptions get 100 to 102, and any other class
 * gets 0. Both lookups compare exact class names against the same table.
 */
package com.telsarix.enginesdk;

class ErrorCodes {
	/*****************************************************************************************
	 * 에러 코드 class 
	 *****************************************************************************************/
	
	static class ExceptionNames {
		/**
		 * Computed once when the class is initialized, so the lookups compare against the exact
		 * runtime names of the SDK exception classes.
		 */
		static final String integrityExceptionName = SDKVerify.IntegrityException.class.getName();
		static final String invalidDataExceptionName = SDKVerify.InvalidDataException.class.getName();
		static final String engineExceptionName = com.telsarix.enginesdk.exception.EngineException.class.getName();
	}

	/**
	 * Matches the exact runtime class name only, so subclasses are not mapped to their parents.
	 * FileNotFoundException yields 9 rather than 8, and a custom subclass of IOException yields 0.
	 */
	static int getErrorCode(Throwable e) {
		if (e == null)
		{
			throw new IllegalArgumentException("Invalid param");
		}
		
		String className = e.getClass().getName();
		if (className.equals("java.lang.IllegalStateException"))
		{
			return 1;
		}
		if (className.equals("java.lang.IllegalArgumentException"))
		{
			return 2;
		}
		if (className.equals("java.security.InvalidParameterException"))
		{
			return 3;
		}
		if (className.equals("java.util.InvalidPropertiesFormatException"))
		{
			return 4;
		}
		if (className.equals("java.lang.UnsupportedOperationException"))
		{
			return 5;
		}
		if (className.equals("java.lang.NullPointerException"))
		{
			return 6;
		}
			
		// Only a plain java.lang.Exception gets 7; its subclasses that are not listed get 0.
		if (className.equals("java.lang.Exception"))
		{
			return 7;
		}
		if (className.equals("java.io.IOException"))
		{
			return 8;
		}
		if (className.equals("java.io.FileNotFoundException"))
		{
			return 9;
		}
		if (className.equals("org.json.JSONException"))
		{
			return 10;
		}
		if (className.equals("java.util.NoSuchElementException"))
		{
			return 11;
		}
		if (className.equals("java.security.SignatureException"))
		{
			return 12;
		}
		if (className.equals("java.security.NoSuchAlgorithmException"))
		{
			return 13;
		}
		if (className.equals("java.io.UnsupportedEncodingException"))
		{
			return 14;
		}
		if (className.equals("java.lang.InstantiationException"))
		{
			return 15;
		}
		if (className.equals("java.lang.ExceptionInInitializerError"))
		{
			return 16;
		}
		if (className.equals("android.os.RemoteException"))
		{
			return 17;
		}
		if (className.equals("java.lang.RuntimeException"))
		{
			return 18;
		}
		if (className.equals("java.lang.SecurityException"))
		{
			return 19;
		}
		// Codes from 100 upward are reserved for the SDK's own exception types.
		if (className.equals(ExceptionNames.integrityExceptionName))
		{
			return 100;
		}
		if (className.equals(ExceptionNames.invalidDataExceptionName))
		{
			return 101;
		}
		if (className.equals(ExceptionNames.engineExceptionName))
		{
			return 102;
		}
		
		// 0 means the class is not in the table; a null argument throws IllegalArgumentException
		// instead.
		return 0;
	}
	
	/**
	 * Uses the same name-to-code table as getErrorCode for a class name given as a string, so a
	 * change to one list must be copied to the other.
	 */
	static int getErrorCodeByName(String className) {
		if (className == null)
		{
			throw new IllegalArgumentException("Invalid param");
		}
		
		if (className.equals("java.lang.IllegalStateException"))
		{
			return 1;
		}
		if (className.equals("java.lang.IllegalArgumentException"))
		{
			return 2;
		}
		if (className.equals("java.security.InvalidParameterException"))
		{
			return 3;
		}
		if (className.equals("java.util.InvalidPropertiesFormatException"))
		{
			return 4;
		}
		if (className.equals("java.lang.UnsupportedOperationException"))
		{
			return 5;
		}
		if (className.equals("java.lang.NullPointerException"))
		{
			return 6;
		}
			
		if (className.equals("java.lang.Exception"))
		{
			return 7;
		}
		if (className.equals("java.io.IOException"))
		{
			return 8;
		}
		if (className.equals("java.io.FileNotFoundException"))
		{
			return 9;
		}
		if (className.equals("org.json.JSONException"))
		{
			return 10;
		}
		if (className.equals("java.util.NoSuchElementException"))
		{
			return 11;
		}
		if (className.equals("java.security.SignatureException"))
		{
			return 12;
		}
		if (className.equals("java.security.NoSuchAlgorithmException"))
		{
			return 13;
		}
		if (className.equals("java.io.UnsupportedEncodingException"))
		{
			return 14;
		}
		if (className.equals("java.lang.InstantiationException"))
		{
			return 15;
		}
		if (className.equals("java.lang.ExceptionInInitializerError"))
		{
			return 16;
		}
		if (className.equals("android.os.RemoteException"))
		{
			return 17;
		}
		if (className.equals("java.lang.RuntimeException"))
		{
			return 18;
		}
		if (className.equals("java.lang.SecurityException"))
		{
			return 19;
		}
		if (className.equals(ExceptionNames.integrityExceptionName))
		{
			return 100;
		}
		if (className.equals(ExceptionNames.invalidDataExceptionName))
		{
			return 101;
		}
		if (className.equals(ExceptionNames.engineExceptionName))
		{
			return 102;
		}
		
		return 0;
	}
}
