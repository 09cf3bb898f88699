package com.dream.magic.fido.rpsdk.util;

/**
 * SDK kinds use the 1000 and 2000 ranges and local authentication types use 3111 to 3115, so no
 * two values collide.
 */
public class MAGIC_FIDO_TYPE {
	//제조사 SDK
	public static final int MANUFACTURE = 1000;

	//UAF/FIDO SDK
	public static final int FIDO = 1001;
	public static final int KFIDO = 1002;

	//삼성 SDK
	public static final int SAMSUNG = 2000;

	/**
	 * local place authentication type
	 */
	//지문
	public static final int LOCAL_FINGERPRINT_TYPE = 3111;
	//암호
	public static final int LOCAL_PASSCODE_TYPE = 3112;
	//패턴
	public static final int LOCAL_PATTERN_TYPE = 3113;
	//음성
	public static final int LOCAL_VOICE_TYPE = 3114;
	//얼굴 인식
	public static final int LOCAL_FACE_TYPE = 3115;
}
