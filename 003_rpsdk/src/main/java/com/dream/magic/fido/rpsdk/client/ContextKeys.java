/*
 * String key names that callers use in the contextKey Hashtable passed to FIDO operations such as
 * deregistration. Note that KEY_USERID maps to the text "userName", not "userId".
 */
package com.dream.magic.fido.rpsdk.client;

/***
 * FIDO 동작들에 필요한 ContextKey Define
 */
public class ContextKeys {
	public static final String KEY_USERID = "userName";
	public static final String KEY_DEVICEID = "deviceId";
	public static final String KEY_DEVICEMODEL = "deviceModel";
	public static final String KEY_DEVICEOS = "deviceOS";
	public static final String KEY_TRANSACTIONTEXT = "transactionText";
	public static final String KEY_AUTHCHECK = "authcheck";
	public static final String KEY_AUTHCODE = "authcode";
	public static final String KEY_SESSIONCHECK = "sessioncheck";
	public static final String KEY_LOCALTYPE = "localType";
	public static final String KEY_DEREGALL = "deregall";
	public static final String KEY_CERTIFICATE = "certificate";
}
