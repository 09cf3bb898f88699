/*
 * Keeps process-wide authenticator settings behind a lazily created singleton: the certificate
 * chosen for signing, held by the one instance, and the signing mode, held in a static field that
 * every caller shares.
 */
package com.dream.magic.fido.authenticator.common;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.local.kfido.KFIDOCertInfo;

public class FidoLibrary {

	private static FidoLibrary fidoLibrary = null;
	private static String TAG = FidoLibrary.class.getSimpleName();

	private KFIDOCertInfo selectedKCert = null;

	public final static int SIGNTYPE_CMS_SIGN = 1;
	public final static int SIGNTYPE_CRYPT_SIGN = 2;

	/**
	 * Starts as SIGNTYPE_CMS_SIGN; setSignType, though an instance method, overwrites this static
	 * value for all code in the process.
	 */
	public static int signType = SIGNTYPE_CMS_SIGN;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized FidoLibrary getInstance() {
		if (fidoLibrary == null) {
			fidoLibrary = new FidoLibrary();
			FAuthLog.debug(TAG, "getInstance");
		}

		return fidoLibrary;
	}

	public void setSelectedCert(KFIDOCertInfo aSelectedKCert) {
		selectedKCert = aSelectedKCert;
	}

	public KFIDOCertInfo getSelectedCert() {
		return selectedKCert;
	}

	public void setSignType(int signType) {
	    FidoLibrary.signType = signType;
	}
}
