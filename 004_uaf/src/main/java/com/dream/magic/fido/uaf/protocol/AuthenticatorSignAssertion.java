/*
 * Carries one authentication assertion from the wire, decodes it into an AuthAssertion and checks
 * it against a hash supplied by the verifier. Callers fill assertionScheme, assertion and exts
 * through fromJSON, call parseTLV, set the expected final challenge hash and then call validate.
 * The getters for the AAID, key ID, version, counter and algorithm read the decoded assertion and
 * throw NullPointerException if parseTLV has not succeeded. The transient setters store
 * verifier-side values that are not part of the wire fields.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.auth.assertion.AuthAssertion;
import com.dream.magic.fido.uaf.auth.assertion.AuthAssertionDecoder;
import com.dream.magic.fido.uaf.exception.ErrorCode;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.uaf.util.ObjectCheck;

public class AuthenticatorSignAssertion implements UAFObject {
	/**
	 * Unlike the other decoded state, this field is not transient. fromJSON never copies it, so
	 * its value only ever comes from parseTLV.
	 */
	private AuthAssertion authAssertion;
	private String assertionScheme;
	private String assertion;
	private Extension [] exts; 
	private final int assertionMaxSize = 4096;
	private final String assertionSchemeName = "UAFV1TLV";
	private transient byte [] fchHash;
	private transient byte [][] cachedTRHashList;
	private transient int currentSignCounter;
	private transient byte [] publicKey;
	private transient short publicKeyFormat;
	private transient short signAlgorithm;
	

	public AuthenticatorSignAssertion() {
		
	}
	
	public Extension[] getExtensions() {
		return exts;
	}

	public void setExtensions(Extension[] exts) {
		this.exts = exts;
	}

	/*
	 * Inherited methods
	 */

	
	@Override
	public String toJSON() {
		return GJson.gson.toJson(this);		

	}


	@Override
	public void fromJSON(String json) throws InvalidException {
		AuthenticatorSignAssertion asa = (AuthenticatorSignAssertion) GJson.gson.fromJson(json, this.getClass());
		
		setAssertionScheme(asa.getAssertionScheme());
		setAssertion(asa.getAssertion());
		setExtensions(asa.getExtensions());
		
	}

	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(this.getClass().getName());
		
		oc.setObject(assertionScheme);			
		oc.nullCheck();			
		oc.emptyCheck();			
		oc.strMatchCheck("UAFV1TLV");			
		
		oc.setObject(assertion);
		oc.nullCheck();
		oc.emptyCheck();			
		oc.bufferMaxCheck(assertionMaxSize);

		// Once the verifier has set the expected final challenge hash, the assertion must be parsed
		// and carry that hash.
		if (fchHash != null && (authAssertion == null || !checkHash(authAssertion.getFinalChallenge(), fchHash))) {
			throw new InvalidException(ErrorCode.VERIFICATION_FAILED, this.getClass().getName());
		}
	}

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	public String getAssertion() {
		return assertion;
	}

	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}

	public void setFCHHash(byte [] fchHash) {
		this.fchHash = fchHash;
	}
	
	public void setTRHash(byte [][] hashList) {
		cachedTRHashList = hashList;
	}
	
	public void setPublicKey(String pkb64) {
		// Decodes the base64url text at once, so publicKey holds raw key bytes rather than text.
		publicKey = Base64URLHelper.decode(pkb64);
	}
	
	public void setPublicKeyFormat(short format) {
		publicKeyFormat = format;
	}
	
	public void setSignAlgorithm(short alg) {
		signAlgorithm = alg;
	}

	public String getAAID() {
		// Converts the AAID bytes with the platform default charset.
		return new String(authAssertion.getAAID());
	}
	
	public String getKeyID() {

		return Base64URLHelper.encodeToString(authAssertion.getKeyId());
	}
	
	public String getAuthenticatorVersion() {
		return String.valueOf(authAssertion.getAuthenticatorVersion());
	}
	
	public void setCurrentSignCounter(int sc) {
		currentSignCounter = sc;
	}
	
	public int getSignCounter() {
		return authAssertion.getSignCounter();
	}

	public short getSignatureAlgAndEncoding() {
		return authAssertion.getSignatureAlgAndEncoding();
	}

	/**
	 * Returns true as soon as any cached hash equals trHash; an empty list returns false.
	 */
	private boolean checkTRHash(byte [][] trHashList, byte [] trHash) {
		for (int i = 0; i < trHashList.length; i++) {
			if (checkHash(trHashList[i], trHash)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Arrays of different length are unequal without comparing content; equal-length arrays must
	 * match at every index.
	 */
	private boolean checkHash(byte [] a, byte [] b) {
		if (a.length != b.length) {
			return false;
		} else {
			for (int i = 0; i < a.length; i++) {
				if (a[i] != b[i]) {
					return false;
				}
			}

			return true;
		}
	}

	public boolean parseTLV() {
		try {
			byte [] assertionBuf = Base64URLHelper.decode(assertion);
			
			AuthAssertionDecoder authAssertionDecoder = new AuthAssertionDecoder();
			
			authAssertion = authAssertionDecoder.decode(assertionBuf);
			
			return true;
		} catch (Exception e) {
			// Any exception, including one caused by a null assertion, becomes false.
			// authAssertion is assigned only when decoding completes, so a failed call leaves the
			// previous decoded value.
			return false;
		}

	}

}
