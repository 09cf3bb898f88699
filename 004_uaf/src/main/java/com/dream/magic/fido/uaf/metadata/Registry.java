package com.dream.magic.fido.uaf.metadata;

/**
 * Fixed protocol codes: changing a value breaks exchange with any peer that uses the same numbers.
 */
public class Registry {
	/**
	 * Each value is a single bit, so several methods combine with bitwise OR and are tested with
	 * AND.
	 */
	public static final int	 	User_Verify_Presence = 0x00000001;	// 터치 인식 방식
	public static final int	  	User_Verify_Fingerprint = 0x00000002;	// 지문 인식 방식
	public static final int	 	User_Verify_Passcode = 0x00000004;	// 패스코드 방식
	public static final int		User_Verify_Voiceprint = 0x00000008;	// 음성 인식 방식
	public static final int	 	User_Verify_Faceprint = 0x00000010;	// 얼굴인식방식
	public static final int		User_Verify_Location = 0x00000020;	// 위치정보 인증 방식
	public static final int		User_Verify_Eyeprint = 0x00000040;	// 안구인식 방식
	public static final int		User_Verify_Pattern = 0x00000080;	// 패턴 방식
	public static final int		User_Verify_Handprint = 0x00000100;	// 손모양 인식
	public static final int	  	User_Verify_None = 0x00000200;	// 없음
	public static final int  	User_Verify_All = 0x00000400;	// 여러 방식

	/**
	 * These reuse the bit values of the matcher protection and display flags, so a value means
	 * something only together with the field it came from.
	 */
	public static final short Key_Protection_Software = 0x0001;	// 소프트웨어 방식
	public static final short Key_Protection_Hardware = 0x0002;	// 하드웨어 방식
	public static final short Key_Protection_TEE = 0x0004;	// TEE 방식
	public static final short Key_Protection_Secure_Element = 0x0008;	// 보안 소자 방식
	public static final short Key_Protection_Remote_Handle = 0x0010;	// 리모트 방식(spec 참조)

	public static final short Matcher_Protection_Software = 0x0001;	// 소프트웨어 방식
	public static final short Matcher_Protection_TEE = 0x0002;	// TEE 방식
	public static final short Matcher_Protection_On_Chip = 0x0004;	// 칩에 집어넣는 방식

	/**
	 * Attachment hints are single bits as well and may be combined.
	 */
	public static final int			 Attachment_Hint_Internal = 0x00000001;	// 내부
	public static final int	 Attachment_Hint_External = 0x00000002;	// 외장
	public static final int	 Attachment_Hint_Wired = 0x00000004;	// 유선
	public static final int	 Attachment_Hint_Wireless = 0x00000008;	// 무선
	public static final int	 Attachment_Hint_NFC = 0x00000010;	// NFC
	public static final int	 Attachment_Hint_Bluetooth = 0x00000020;	// 블루투스
	public static final int	 Attachment_Hint_Network = 0x00000040;	// Network
	public static final int	 Attachment_Hint_Ready = 0x00000080;	// Appropriate for Ready (plugged in and powered)
	public static final int	 Attachment_Hint_Wifi_Direct = 0x00000100;	// Wi-Fi Peer-to-Peer

	public static final short Transaction_Confirmation_Display_Any = 0x0001;	// 모든 디스플레이 사용
	public static final short Transaction_Confirmation_Display_Privileged_Software = 0x0002;	// 소프트웨어 권한으로 사용
	public static final short Transaction_Confirmation_Display_TEE = 0x0004;	// TEE 방식으로
	public static final short Transaction_Confirmation_Display_Hardware = 0x0008;	// 하드웨어 방식으로
	public static final short Transaction_Confirmation_Display_Remote = 0x0010;	// 리모트 방식으로

	/**
	 * Sequential codes, not bits: a field holds exactly one of them, and they cannot be OR-ed
	 * together.
	 */
	public static final short UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw = 0x0001;	// 서명 알고리즘
	public static final short UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER = 0x0002;
	public static final short UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw = 0x0003;
	public static final short UAF_Alg_Sign_RSASSA_PSS_SHA256_DER = 0x0004;
	public static final short UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw = 0x0005;
	public static final short UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER = 0x0006;

	/**
	 * Key encodings start at 0x0100, so they never collide with the signature codes above.
	 */
	public static final short UAF_Alg_Key_ECC_X962_Raw = 0x0100;	// 공개키 인코딩 방식
	public static final short UAF_Alg_Key_ECC_X962_DER = 0x0101;
	public static final short UAF_Alg_Key_RSA_2048_PSS_Raw = 0x0102;
	public static final short UAF_Alg_Key_RSA_2048_PSS_DER = 0x0103;

	/**
	 * 어서션 스킴 이름
	 */
	public static final String UAF_TLV_Based_Assertion_Scheme = "UAFV1TLV";
	
	/**
	 * Tags are Java shorts, and all shown values stay below 0x7FFF. A new tag above that needs an
	 * explicit cast, and the stored value becomes negative.
	 */
	public static final short Tag_UAFV1_Reg_Assertion = 0x3E01;
	public static final short Tag_UAFV1_Auth_Assertion = 0x3E02;
	
	public static final short Tag_UAFV1_KRD=	 0x3E03;
	public static final short Tag_UAFV1_Signed_Data = 0x3E04;
	public static final short Tag_Attestation_Cert =  0x2E05;
	public static final short Tag_Signature =  0x2E06;
	public static final short Tag_Attestation_Basic_Full = 0x3E07;
	public static final short Tag_Attestation_Basic_Surrogate = 0x3E08;
	public static final short Tag_KeyId =  0x2E09;
	public static final short Tag_Final_Challenge =  0x2E0A;
	
	public static final short Tag_AAID =  0x2E0B;
	public static final short Tag_Pub_Key =  0x2E0C;
	public static final short Tag_Counters =  0x2E0D;
	public static final short Tag_Assertion_Info =  0x2E0E;
	public static final short Tag_Authenticator_Nonce =  0x2E0F;
	public static final short Tag_Transaction_Content_Hash =  0x2E10;
	
	public static final short Tag_Critical_Extension = 0x3E11;
	public static final short Tag_Non_Critical_Extension = 0x3E12;
	public static final short Tag_Extension_Id = 0x2E13;
	public static final short Tag_Extension_Data = 0x2E14;
	public static final short Tag_Unkwon1 = 0x0104;
	
	
	
	


	/**
	 * Local tags are grouped by high byte: 0x41 certificate registration, 0x42 authentication
	 * request, 0x4A certificate binaries, and 0x4B to 0x4E algorithm, certificate info, selection
	 * and signing data.
	 */
	public static final short TAG_REG_KCERTIFICATE = 0x4101;			// 등록시 사용자 인증서
	public static final short TAG_CERT_DELIVERY_TYPE = 0x4111;		// 인증서 전송 방식 (기타, 파일, ....)
	public static final short TAG_CERT_TYPE_PATH = 0x4112;			// 경로 방식
	public static final short TAG_CERT_TYPE_BINARY = 0x4113;			// 바이너리 방식

	public static final short TAG_AUTH_REQ_PRIVATE_RANDOM = 0x4201;	// 표시할 영문/숫자 값

	public static final short TAG_CERT_BINARY_SIGNCERT = 0x4A01;		// 서명용 인증서 바이너리
	public static final short TAG_CERT_BINARY_SIGNPRI = 0x4A02;		// 서명용 개인키 바이너리
	public static final short TAG_CERT_BINARY_KMCERT = 0x4A03;		// 키교환용 인증서 바이너리(= 암호용)
	public static final short TAG_CERT_BINARY_KMPRI = 0x4A04;			// 키교환용 개인키 바이너리

	public static final short TAG_SIGNEDDATA = 0x4A05;				// 서명된 데이터

	public static final short TAG_CRYPTO_ALGORISM = 0x4B01;			// 복호화 알고리즘 지정

	public static final short TAG_CERTIFICATE_INFO = 0x4C01;			// 인증서 정보

	public static final short TAG_SELECT_SIGNCERT = 0x4D01;			// RP서버에서 사용자가 선택한 인증서 정보

	public static final short TAG_RP_TOBE_SIGNDATA = 0x4E01;			// RP서버가 요청한 서명할 데이터

	public static final short TAG_RP_SIGNED_DATA = 0x4E02;			// RP서버 서명 데이터(로컬에서 만간 것)

	public static final short TAG_REQ_LOCAL_OPTION = 0x4E03;			// 로컬 등록 정보 (등록시 추가되는 정보)

	public static final short TAG_KFIDO_EXTRA_DATA = 0x4E05;			// 전자 서명용 확장 데이터
	
}
