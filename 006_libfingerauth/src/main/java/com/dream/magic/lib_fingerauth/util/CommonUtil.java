package com.dream.magic.lib_fingerauth.util;

public class CommonUtil {
	
	/**
	 * get API version
	 * @return android.os.Build.VERSION.SDK_INT
	 */
	public static int getAPIVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * is the device at target API version or above
	 * @param TargetApiVersion = e.g. android.os.Build.VERSION_CODES.M
	 * @return true - TargetAPI or upper, false - lower than TargetApi
	 */
	public static boolean isAboveTargetApiVersion(int TargetApiVersion) {
		
		boolean bAboveApi = false;
		
		// The comparison is inclusive, e.g. a target of 23 on an API 23 device gives true.
		if( TargetApiVersion<= getAPIVersion() ) {
			bAboveApi = true;
		}
		
		return bAboveApi;
	}

}
