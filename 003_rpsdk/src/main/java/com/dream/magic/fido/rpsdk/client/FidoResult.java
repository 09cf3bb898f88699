package com.dream.magic.fido.rpsdk.client;

/**
 * Holds an immutable result code and description. 0 means success, and 980 to 999 are user or
 * forced outcomes.
 */
public class FidoResult {

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_AUTH_READY_SUCCESS = 10;
	public static final int RESULT_USER_SELECT_REREG = 980;
	public static final int RESULT_FORCED_CANCEL = 998;
	public static final int RESULT_USER_CANCEL = 999;

	// FIDO Module 내부 에러
	public static final int ERROR_INVALID_PARAMETER = 1001;					// 지정되지 않거나 비허용된 값이 매개변수로 전달될 때
	public static final int ERROR_SET_CHANNEL_BINDING = 1002;				// ChannelBinding 설정 오류
	public static final int ERROR_SET_KCERTIFICATE = 1003;					// 인증서 설정 오류
	public static final int ERROR_INVALID_CERT_PATH = 1004;					// 잘못된 인증서 경로
	public static final int ERROR_JSON_PARSER = 1005;						// Json Data Parse Error
	public static final int ERROR_NOT_MATCH_FIDO_CLIENT = 1006;
	public static final int ERROR_CANNOT_USE_FIDO = 1007;					// FIDO 가 지원되지 않는 환경
	public static final int ERROR_ALREADY_REGI_USER = 1008;
	public static final int ERROR_NOT_EXIST_USER_DATA = 1009;				// FIDOClient에 등록되지 않은 USERNAME으로 정보를 요청할시 
	public static final int ERROR_UNACCEPTED_PERMISSION = 1010;
	public static final int ERROR_INVALID_USERNAME = 1011;
	
	public static final int ERROR_AUTH_REQUEST_NOT_EXIST = 1100;			// 인가요청이 없을시

	// 서버(설정)과 클라이언트(폰) 에러
	// 200 Success 계열
	public static final int FIDOSERVER_ACCEPTED = 1202;						// Code 202, Authorization pending

	// 400 Error 계열
	public static final int FIDOSERVER_BAD_REQUEST = 1400;
	/**
	 * Server codes are 1000 plus the HTTP status, for example 404 Not Found is 1404.
	 */
	public static final int FIDOSERVER_Unauthorized = 1401;
	public static final int FIDOSERVER_Forbidden = 1403;
	public static final int FIDOSERVER_Not_Found = 1404;
	public static final int FIDOSERVER_Request_Timeout = 1408;

	// Vendor Code. 1480~1499 구간 예약
	public static final int FIDOSERVER_Unknown_AAID = 1480;
	public static final int FIDOSERVER_Unknown_KeyID = 1481;
	public static final int FIDOSERVER_Channel_Binding_Refused = 1490;		// ExpectedBindings 와 안맞을때.
	public static final int FIDOSERVER_Request_Invalid = 1491;
	public static final int FIDOSERVER_Unacceptable_Authenticator = 1492;	// 서버가 원하는 인증서 종류열 안맞을때
	public static final int FIDOSERVER_Revoked_Authenticator = 1493;
	public static final int FIDOSERVER_Unacceptable_Key = 1494;
	public static final int FIDOSERVER_Unacceptable_Algorithm = 1495;
	public static final int FIDOSERVER_Unacceptable_Attestation = 1496;
	public static final int FIDOSERVER_Unacceptable_Client_Capabilities = 1497;
	public static final int FIDOSERVER_Unacceptable_Content = 1498;

	public static final int FIDOSERVER_Internal_Server_Error = 1500;

	// 2000번대 Local Error
	public static final int ERROR_UNTRUSTED_FACET_ID = 2001;
	public static final int ERROR_NO_SUITABLE_AUTHENTICATOR = 2002;
	public static final int ERROR_UNSUPPORTED_VERSION = 2003;
	public static final int ERROR_REMOVE_KEYSTORE_IN_SW = 2004;

	// 로컬 인증수단 관련
	public static final int ERROR_NOT_REGISTER_SIGNCERT = 3001;				// FIDO와 관련된 인증서 문제
	public static final int ERROR_NOT_SUPPORT_FUNCTION = 3002;				// 지원되지 않는 기능

	/**
	 * checkLocalAuth returns these for wrapper states 203, 201 and 202.
	 */
	public static final int LOCAL_VERIFY_UNABLE_DEVICE = 3005;
	public static final int LOCAL_VERIFY_REGISTED = 3006;
	public static final int LOCAL_VERIFY_NOT_REGIST = 3007;
	
	public static final int LOCAL_FAIL_CHANGE = 3010;
	public static final int LOCAL_FAIL_RESET = 3011;
	/**
	 * changeAuth reports 3012 to 3015 for the errCodes AuthResult_RegiFail,
	 * AuthResult_Locking_Wait, AuthResult_MaxLockCountOver and AuthResult_IngnoreMaxLockCountSet.
	 */
	public static final int LOCAL_FAIL_VERIFY = 3012;
	public static final int LOCAL_FAIL_VERIFY_Locking = 3013;
	public static final int ERROR_MAX_LOCK_COUNT_OVER = 3014;
	public static final int IGNORE_LOCK_OPTION_SET = 3015;

	// 네트워크 계열 에러
	public static final int ERROR_NETWORK_STATE = 4001;

	// 5000번대는 로컬 인증관련 에러
	public static final int PW_NOT_MATCH_BIO_FINGER = 5000;					// 생체인증용 패스코드 일치하지 않음
	public static final int PW_NOT_MATCH_CERT = 5001;						// 서명인증서용 패스코드 일치하지 않음
	public static final int PW_NOT_MATCH_REG_BIO_FINGER = 5002;				// 생체인증 등록패스코드 일치하지 않음
	public static final int ERROR_ATT_KEY = 5003;
	public static final int ERROR_FINGER_LOCKOUT_PERMANENT = 5109;

	public static final int BIO_STATE_CHANGED = 7014;
	
	// 8000번대는 파일 엑세스 에러
	public static final int FILE_ACCESS_FAIL = 8000;

	public static final int ERROR_FORBIDDEN_FIDO = 9000;
	
	public static final int ERROR_UNKNOWN = 9999;

	// 반복 트랙잭션간 캔슬처리를 위한 문자열
    public static final String FORCED_CANCEL = "실행 중인 프로세스 취소";	
	
	private int errorCode = 0;
	private String description = null;
	
	/**
	 * desc may be a resource string or, for ERROR_UNKNOWN, the raw wrapper error code.
	 */
	public FidoResult( int errCode, String desc ){
		this.errorCode = errCode;
		this.description = desc;
	}
	
	public int getErrorCode(){
		return this.errorCode;
	}
	
	public String getDescription(){
		return this.description;
	}
}
