/*
 * Holds one registration record as a mutable value object made of identifiers (AAID, appId,
 * callerId, personaId), key data (keyHandle, keyId), a long timestamp and two certificate strings.
 * There is only the implicit empty constructor, so strings start as null and currentTimeStamp
 * starts at 0 until set.
 */
package com.dream.magic.fido.authenticator.common.asm.db;

/**
 * ASM RegisterInfo에 대응되는 VO 객체
 * 
 */
public class ASMRegisterInfo {
	
	private String aaid;
	
	private String appId;

	private String callerId;
	
	private long currentTimeStamp;
	
	private String keyHandle;
	
	private String keyId;
	
	private String personaId;
	
	/**
	 * Both certificates are stored as Strings, and their encoding is chosen by whoever calls the
	 * setters.
	 */
	private String signCert;
	
	private String kmCert;
	
	public String getAAID() {
		return aaid;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getCallerId() {
		return callerId;
	}
	
	public long getCurrentTimeStamp() {
		return currentTimeStamp;
	}
	
	public String getKeyHandle() {
		return keyHandle;
	}
	
	public String getKeyId() {
		return keyId;
	}

	public String getSignCert() {
		return signCert;
	}

	public String getKmCert() {
		return kmCert;
	}

	public String getPersonaId() {
		return personaId;
	}

	public void setAAID(String aaid) {
		this.aaid = aaid;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}

	public void setCurrentTimeStamp(long currentTimeStamp) {
		this.currentTimeStamp = currentTimeStamp;
	}

	public void setKeyHandle(String keyHandle) {
		this.keyHandle = keyHandle;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public void setPersonaId(String personaId) {
		this.personaId = personaId;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public void setKmCert(String kmCert) {
		this.kmCert = kmCert;
	}

	/**
	 * signCert and kmCert are not printed, so certificate contents stay out of any output built
	 * from this method. Every other field is printed.
	 */
	@Override
	public String toString() {
		return "RegisterInfo [AAID=" + aaid + ", callerId=" + callerId
				+ ", personaId=" + personaId + ", appId=" + appId
				+ ", keyHandle=" + keyHandle + ", keyId=" + keyId
				+ ", currentTimeStamp=" + currentTimeStamp + "]";
	}
	
}
