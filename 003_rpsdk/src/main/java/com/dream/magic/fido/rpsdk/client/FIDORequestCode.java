package com.dream.magic.fido.rpsdk.client;

/**
 * 모듈 호출용 requestCode
 */
public class FIDORequestCode{
	/** GetType 호출용 */
	public static final int REQUEST_CODE_GETINFO = 161;

	/** 등록용 */
	public static final int REQUEST_CODE_REGIST = 177;
	
	/** 인증용 */
	public static final int REQUEST_CODE_AUTH = 178;
	
	/** 해지용 */
	public static final int REQUEST_CODE_DEREG = 179;

	/** 계정 등록 유무 확인 */
	public static final int REQUEST_CODE_CHECK_USER_ID = 193;
	
	/** Local 인증수단 설정 변경용 */
	public static final int REQUEST_LOCAL_CHANGE_VALUE =209;
	
	/** Local 인증수단 초기화용 */
	public static final int REQUEST_LOCAL_RESET =210;
	
}
