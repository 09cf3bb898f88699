package com.dream.magic.fido.rpsdk.util;

import com.dream.magic.fido.uaf.util.Base64URLHelper;

/**
 * Both methods delegate to Base64URLHelper; one returns the encoded text, the other the encoded
 * bytes.
 */
public class KFidoUtil {
	/**
	 * Bytes のdataをBase64URLでEncodingした結果をStringで返す.
	 * @param contentData Bytes
	 * @return String
	 */
	public static String getBase64URLToString(final byte[] contentData) {
		return Base64URLHelper.encodeToString(contentData);
	}
	
	/**
	 * Bytes のdataをBase64URLでEncodingした結果をBytesで返す.
	 * @param contentData Bytes
	 * @return Bytes
	 */
	public static byte[] getBase64URLToBytes(final byte[] contentData) {
		return Base64URLHelper.encode(contentData);
	}
}
