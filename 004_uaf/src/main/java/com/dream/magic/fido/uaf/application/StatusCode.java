package com.dream.magic.fido.uaf.application;

/**
 * Status codes as plain ints. Each hex value equals the decimal number in its name, e.g. E1400 =
 * 0x0578 = 1400 and SUCCESS = 0x04B0 = 1200, so a code can be compared with its decimal form
 * directly.
 */
public class StatusCode
{
	/**
	 * OK is 0 and is distinct from SUCCESS (1200). Neither message method has a case for it, so
	 * both return null for OK.
	 */
	public static final int OK = 0x0000; // OK
	public static final int SUCCESS = 0x04B0; // Operation completed successfully. 성공
	public static final int E1202 = 0x04B2; // Message accepted, but not completed at this time. 승인된 상태 입니다.
	public static final int E1400 = 0x0578; // Bad Request. 잘못된 요청 입니다.
	public static final int E1401 = 0x0579; // Unauthorized. 권한이 없습니다.
	public static final int E1403 = 0x057B; // Forbidden. 해당 요청은 허가 되지 않았습니다.
	public static final int E1404 = 0x057C; // Not Found. 해당 정보를 찾을 수 없습니다.
	public static final int E1408 = 0x0580; // Request Timeout. 요청 제한 시간이 초과 되었습니다.
	public static final int E1480 = 0x05C8; // Unknown AAID. 알 수 없는 AAID 입니다. 메타데이터에서 찾을 수 없습니다.
	public static final int E1481 = 0x05C9; // Unknown KeyID. 알 수 없는 KeyID 입니다. 등록정보를 찾을 수 없습니다.
	public static final int E1490 = 0x05D2; // Channel Binding Refused. 채널 바인딩이 거절 되었습니다.
	public static final int E1491 = 0x05D3; // Request Invalid. 유효하지 않은 요청 입니다.
	public static final int E1492 = 0x05D4; // Unacceptable Authenticator. 서버 정책으로 수용 불가능한 Authenticator 입니다.
	public static final int E1493 = 0x05D5; // Revoked Authenticator. 서버에 의해 거부된 Authenticator 입니다.
	public static final int E1494 = 0x05D6; // Unacceptable Key. 수용 불가능한 키 입니다.
	public static final int E1495 = 0x05D7; // Unacceptable Algorithm. 수용 불가능한 알고리즘 입니다.
	public static final int E1496 = 0x05D8; // Unacceptable Attestation. 수용 불가능한 증명(Attestation) 데이터 입니다.
	public static final int E1497 = 0x05D9; // Unacceptable Client Capabilities. 수용 불가능한 Client 기능입니다.
	public static final int E1498 = 0x05DA; // Unacceptable Content. 수용 불가능한 Content 입니다.
	public static final int E1500 = 0x05DC; // Server Error. 내부 서버 에러 입니다.

	/**
	 * Maps a code to its English text. Any value without a case, including OK and negative codes,
	 * yields null, so callers must null-check the result.
	 */
	public static String getStatusMessage(int StatusCode)
	{
		String statusMessage = null;

		switch (StatusCode)
		{
			case SUCCESS :
				statusMessage = "Operation completed successfully.";
				break;
			case E1202 :
				statusMessage = "Message accepted, but not completed at this time.";
				break;

			case E1400 :
				statusMessage = "Bad Request.";
				break;
			case E1401 :
				statusMessage = "Unauthorized.";
				break;
			case E1403 :
				statusMessage = "Forbidden.";
				break;
			case E1404 :
				statusMessage = "Not Found.";
				break;
			case E1408 :
				statusMessage = "Request Timeout.";
				break;
			case E1480 :
				statusMessage = "Unknown AAID.";
				break;
			case E1481 :
				statusMessage = "Unknown KeyID.";
				break;
			case E1490 :
				statusMessage = "Channel Binding Refused.";
				break;
			case E1491 :
				statusMessage = "Request Invalid.";
				break;
			case E1492 :
				statusMessage = "Unacceptable Authenticator.";
				break;
			case E1493 :
				statusMessage = "Revoked Authenticator.";
				break;
			case E1494 :
				statusMessage = "Unacceptable Key.";
				break;
			case E1495 :
				statusMessage = "Unacceptable Algorithm.";
				break;
			case E1496 :
				statusMessage = "Unacceptable Attestation.";
				break;
			case E1497 :
				statusMessage = "Unacceptable Client Capabilities.";
				break;
			case E1498 :
				statusMessage = "Unacceptable Content.";
				break;
			case E1500 :
				statusMessage = "Server Error: ";
				break;
			// Unmapped codes give null rather than a generic message.
			default :
				statusMessage = null;
				break;
		}

		return statusMessage;
	}

	/**
	 * Korean counterpart of getStatusMessage over the same set of codes. When a code is added,
	 * update both switches, or one method will return null for it.
	 */
	public static String getStatusMessage_KO(int StatusCode)
	{
		String statusMessage = null;

		switch (StatusCode)
		{
			case SUCCESS :
				statusMessage = "Operation completed successfully.";
				break;
			case E1202 :
				statusMessage = "승인된 상태 입니다.";
				break;

			case E1400 :
				statusMessage = "잘못된 요청 입니다.";
				break;
			case E1401 :
				statusMessage = "권한이 없습니다.";
				break;
			case E1403 :
				statusMessage = "해당 요청은 허가 되지 않았습니다.";
				break;
			case E1404 :
				statusMessage = "해당 정보를 찾을 수 없습니다.";
				break;
			case E1408 :
				statusMessage = "요청 제한 시간이 초과 되었습니다.";
				break;
			case E1480 :
				statusMessage = "알 수 없는 AAID 입니다. 메타데이터에서 찾을 수 없습니다.";
				break;
			case E1481 :
				statusMessage = "알 수 없는 KeyID 입니다. 등록정보를 찾을 수 없습니다.";
				break;
			case E1490 :
				statusMessage = "채널 바인딩이 거절 되었습니다.";
				break;
			case E1491 :
				statusMessage = "유효하지 않은 요청 입니다.";
				break;
			case E1492 :
				statusMessage = "서버 정책으로 수용 불가능한 Authenticator 입니다.";
				break;
			case E1493 :
				statusMessage = "서버에 의해 거부된 Authenticator 입니다.";
				break;
			case E1494 :
				statusMessage = "수용 불가능한 키 입니다.";
				break;
			case E1495 :
				statusMessage = "수용 불가능한 알고리즘 입니다.";
				break;
			case E1496 :
				statusMessage = "수용 불가능한 증명(Attestation) 데이터 입니다.";
				break;
			case E1497 :
				statusMessage = "수용 불가능한 Client 기능입니다.";
				break;
			case E1498 :
				statusMessage = "수용 불가능한 Content 입니다.";
				break;
			case E1500 :
				statusMessage = "내부 서버 에러 입니다.";
				break;
			// Same null result as the English method for unmapped codes.
			default :
				statusMessage = null;
				break;
		}

		return statusMessage;
	}
	/**
	 * StatusCode 의 값
	 * SUCCESS 1200 성공
	 * E1202			승인된 상태
	 * E1400			잘못된 요청
	 * E1401			권한이 없습니다.
	 * E1403			해당 요청은 허가 되지 않았습니다.
	 * E1404			해당 정보를 찾을 수 없습니다.
	 * E1408			요청 제한 시간이 초과 되었습니다.
	 * E1480			알 수 없는 AAID 입니다. 메타데이터에서 찾을 수 없습니다.
	 * E1481			알 수 없는 KeyID 입니다. 등록정보를 찾을 수 없습니다.
	 * E1490			채널 바인딩이 거절 되었습니다.
	 * E1491			유효하지 않은 요청 입니다.
	 * E1492			서버 정책으로 수용 불가능한 Authenticator 입니다.
	 * E1493			서버에 의해 거부된 Authenticator 입니다.
	 * E1494			수용 불가능한 키 입니다.
	 * E1495			수용 불가능한 알고리즘 입니다.
	 * E1496			수용 불가능한 증명(Attestation) 데이터 입니다.
	 * E1497			수용 불가능한 Client 기능입니다.
	 * E1498			수용 불가능한 Content 입니다.
	 * E1500			내부 서버 에러 입니다.
	 */
}
