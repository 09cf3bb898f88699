package com.dream.magic.lib_fingerauth.util;

/**
 * Holds the result strings and state codes given to callers. getFingerState returns 100, 101 or
 * 102.
 */
public class FingerResult {

	public static final String TAG = "FingerScan";

	public static final String SUCCESS = "SUCCESS";
	public static final String FAIL = "FAIL";
	public static final String USER_CANCEL = "USER_CANCEL";	
	public static final String RETRY_FAIL_WAIT = "5 identify failed";
	public static final String Verify_TimeOut = "STATUS_TIMEOUT";
	/**
	 * 지문 변경 
	 */
	public static final String FINGER_CHANGE = "FINGER_CHANGE";
	public static final String FINGER_LOCK = "FINGER_LOCK";		
	
	/**
	 * 지문 Able States Const
	 */
	public static final int STATE_UNABLE_DEVICE = 100;  // 이 기기는 지문을 사용하실 수 없습니다
	public static final int STATE_NOT_REGI_FINGER = 101; // 등록된 지문이 없습니다.
	public static final int STATE_ABLE = 102; // Able.

	/**
	 * byte arry clear
	 * @param buffer - target
	 */
	public static void byteClear(byte[] buffer) {
		
		// Null is ignored. Otherwise every byte is zeroed in place, and an empty array is left as
		// is.
		if(null == buffer) {
			return;
		}
		
		try {
			
			for ( int i=0; i<buffer.length; i++) {
					buffer[i] = 0x00;
			}
		}
		catch(Exception ex) {}
	}

}
