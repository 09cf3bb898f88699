/*
 * Gson maps JSON members onto these private fields by name, and only getters are exposed. Members
 * missing from the JSON leave objects and arrays null and numbers zero, so callers must check the
 * arrays before use. Members the JSON carries that have no field here, such as description or upv,
 * are ignored.
 */
package com.dream.magic.fido.uaf.metadata;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * FIDO UAF metadata statement of an authenticator (JSON member names as in the metadata spec).
 */
public class MetadataStatement {
	public static MetadataStatement fromJSON(String json) throws Exception {
		try {
			// Gson returns null for an empty string rather than throwing, so callers get no
			// statement in that case.
			return new Gson().fromJson(json, MetadataStatement.class);
		} catch (JsonSyntaxException ex) {
			// Only syntax errors are rewrapped, into a plain Exception with a Korean message.
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	private String aaid;
	private short authenticatorVersion;
	private short authenticationAlgorithm;
	private short publicKeyAlgAndEncoding;
	/**
	 * Values must fit a signed short; the attestation type 15879 written by the installers does.
	 */
	private short[] attestationTypes;
	private short keyProtection;
	private short matcherProtection;
	private int attachmentHint;
	private short tcDisplay;
	private String tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private String icon;

	public String getAaid() {
		return aaid;
	}
	public short getAuthenticatorVersion() {
		return authenticatorVersion;
	}
	public short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}
	public short getPublicKeyAlgAndEncoding() {
		return publicKeyAlgAndEncoding;
	}
	public short[] getAttestationTypes() {
		return attestationTypes;
	}
	public short getKeyProtection() {
		return keyProtection;
	}
	public short getMatcherProtection() {
		return matcherProtection;
	}
	public int getAttachmentHint() {
		return attachmentHint;
	}
	public short getTcDisplay() {
		return tcDisplay;
	}
	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}
	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}
	public String getIcon() {
		return icon;
	}
}
