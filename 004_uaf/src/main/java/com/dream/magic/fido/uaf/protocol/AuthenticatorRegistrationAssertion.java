/*
 * Carries one registration assertion as received on the wire and exposes the values decoded from
 * it. The expected order is fromJSON to fill the wire fields, then parseTLV to decode the
 * base64url assertion into a RegAssertion, then setFCHHash and optionally setMaxRegCounter, then
 * validate, and only then the getters. Every getter that reads a decoded value dereferences
 * regAssertion, so calling one before a successful parseTLV throws NullPointerException. The
 * transient fields hold decoded and verifier-side state rather than wire fields.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.auth.assertion.RegAssertion;
import com.dream.magic.fido.uaf.auth.assertion.RegAssertionDecoder;
import com.dream.magic.fido.uaf.exception.ErrorCode;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.uaf.util.ObjectCheck;

public class AuthenticatorRegistrationAssertion implements UAFObject {
	private String assertionScheme;
	private String assertion;
	private DisplayPNGCharacteristicsDescriptor [] tcDisplayPNGCharacteristics;
	private Extension [] exts; 

	/**
	 * Null until parseTLV succeeds; a later failed parse leaves any earlier decoded value in
	 * place.
	 */
	private transient RegAssertion regAssertion;
	private transient byte [] fchHash;
	private final int assertionMaxSize = 4096;
	/**
	 * Upper bound for the registration counter, compared with a strict greater-than: with the
	 * default of 100000, a counter of 100000 passes and 100001 fails.
	 */
	private transient int MaxRegCounter = 100000;

	public boolean parseTLV() {
		try {
			byte [] assertionBuf = Base64URLHelper.decode(assertion);
			
			RegAssertionDecoder regAssertionDecoder = new RegAssertionDecoder();
			
			regAssertion = regAssertionDecoder.decode(assertionBuf);
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * For two 32-byte hashes, returns false at the first differing index and true only if all 32
	 * bytes match; arrays of different length are unequal without comparing content.
	 */
	private boolean checkFCHash(byte [] a, byte [] b) {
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
	
	public AuthenticatorRegistrationAssertion() {
	}
	
	

	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(this.getClass().getName());
		
		oc.setObject(assertionScheme);			
		oc.nullCheck();			
		oc.emptyCheck();			
		// The scheme must equal UAFV1TLV. The assertion text is then limited to assertionMaxSize,
		// 4096, as ObjectCheck measures it, before any decoded content is considered.
		oc.strMatchCheck("UAFV1TLV");			
		
		oc.setObject(assertion);
		oc.nullCheck();
		oc.emptyCheck();			
		oc.bufferMaxCheck(assertionMaxSize);

		// A parsed assertion must stay within MaxRegCounter, and once the verifier has set the
		// expected final challenge hash, the assertion must be parsed and carry that hash.
		if (regAssertion != null && regAssertion.getRegCounter() > MaxRegCounter) {
			throw new InvalidException(ErrorCode.VERIFICATION_FAILED, this.getClass().getName());
		}
		if (fchHash != null && (regAssertion == null || !checkFCHash(regAssertion.getFinalChallenge(), fchHash))) {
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



	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	/**
	 * Returns null when no descriptors were received; otherwise wraps the array so that it
	 * serializes as a bare JSON array.
	 */
	public String getTcDisplayPNGJSON() {
		if (tcDisplayPNGCharacteristics == null) {
			return null;
		}
		DisplayPNGCharacteristicsDescriptors dpcs = new DisplayPNGCharacteristicsDescriptors();
		dpcs.setDisplayPNGCharacteristicsDescriptors(tcDisplayPNGCharacteristics);
		return dpcs.toJSON();
	}

	public void setTcDisplayPNGCharacteristics(
			DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	public String getAAID() {
		// Builds the string from the raw AAID bytes using the platform default charset.
		return new String(regAssertion.getAAID());
	}

	public String getAuthenticatorVersion() {
		return String.valueOf(regAssertion.getAuthenticatorVersion());
	}

	public String getKeyID() {

		// Re-encodes the raw key ID bytes as base64url text.
		return Base64URLHelper.encodeToString(regAssertion.getKeyId());
	}

	public short getAttestationType() {
		return regAssertion.getAttestationType();
	}

	public int getSignCounter() {
		return regAssertion.getSignCounter();
	}

	public int getRegCounter() {
		return regAssertion.getRegCounter();
	}

	public short getPublicKeyAlgAndEncoding() {
		return regAssertion.getPublicKeyAlgAndEncoding();
	}

	public short getSignatureAlgAndEncoding() {
		return regAssertion.getSignatureAlgAndEncoding();
	}

	public String getPublicKey() {
		return Base64URLHelper.encodeToString(regAssertion.getPublicKey());
	}

	/**
	 * Returns null when the decoded assertion carries no certificates, otherwise the chain
	 * serialized to JSON.
	 */
	public String getAttestationCertificateChain() {

		byte [][] certs = regAssertion.getCertificates();
		String result = null;
		
		if (certs != null) {
			AttestationCertificateChain acc = new AttestationCertificateChain(certs);
			result = acc.toJSON();
		}

		return result;

	}

	public byte [][] getAttCerts() {
		return regAssertion.getCertificates();
	}
	
	public Extension[] getExtensions() {
		return exts;
	}



	public void setExtensions(Extension[] exts) {
		this.exts = exts;
	}



	public void setFCHHash(byte [] hash) {
		fchHash = hash;
	}

	public void setMaxRegCounter(int max) {
		MaxRegCounter = max;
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
		AuthenticatorRegistrationAssertion ara = 
				(AuthenticatorRegistrationAssertion) GJson.gson.fromJson(json, this.getClass());
		
		// Only the four wire fields are copied; regAssertion and fchHash keep their current
		// values, so parseTLV must run again after each new fromJSON.
		setAssertionScheme(ara.getAssertionScheme());
		setAssertion(ara.getAssertion());
		setTcDisplayPNGCharacteristics(ara.getTcDisplayPNGCharacteristics());
		setExtensions(ara.getExtensions());
		
	}
	
}
