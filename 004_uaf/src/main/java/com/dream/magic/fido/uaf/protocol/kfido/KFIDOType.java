package com.dream.magic.fido.uaf.protocol.kfido;

/**
 * <pre>
 *  kFido 요청 형태와 디스커버리 타입을 구분하는 필드값을 정리한 클래스
 * 
 * <ul>
 * <li> Type_GetKContext / 회신데이터 값을 가져오는 요청 타입</li>
 * <li> Type_ErrorKFIDOReg / 등록 오류 타입</li>
 * </ul>
 * 
 */
public class KFIDOType {
	public static String Type_GetKContext = "getKContext";
	public static String Type_ErrorKFIDOReg = "errorKFIDOReg";

	public static String ReqKMessage = "reqKMessage";
	public static String ResStatus = "status";
	public static String ResMessage = "resMessage";

	//디스커버리 타입별 필드
	public static final String MagicDiscoverKey = "MagicDiscoverKey";
	/**
	 * Discovery type codes; each value is distinct, running from 0 to 3.
	 */
	public static final int Dis_NormalType = 0x00;
	public static final int Dis_MagicType = 0x01;
	public static final int Dis_KFidoType = 0x02;
	public static final int Dis_KFIDOCertInfo = 0x03;

	// 밀리초 단위
	public static int mConnectTimeOut = 30000;
	/**
	 * Like mConnectTimeOut, this is not final, so assigning it changes the value for every reader
	 * in the process. 30000 ms is 30 seconds.
	 */
	public static int mReadTimeOut = 30000;
}
