/*
 * Describes one authenticator as a JSON object that Gson reads and writes: its index, supported
 * ASM versions, enrollment state, identity, algorithm and protection codes, display settings, and
 * the text shown to the user. Gson works on the fields directly, so the JSON keys are the field
 * names, such as aaid, asmVersions and isUserEnrolled, whatever the accessors are called. Every
 * numeric and boolean field is boxed, so an unset value stays null and toJSON leaves it out. The
 * setters for these fields take primitives and the getters return primitives.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.dream.magic.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class AuthenticatorInfo {

	public static AuthenticatorInfo fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		AuthenticatorInfo authenticatorInfo=null;

		try {
			// Parse errors become a plain Exception with a fixed message; null or empty input
			// returns null.
			authenticatorInfo = gson.fromJson(jsonString, AuthenticatorInfo.class);
		}catch(JsonSyntaxException jse) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}

		return authenticatorInfo;
	}
	
	
	/**
	 * Stays null until it is set or read from JSON; a null field is omitted from the JSON output.
	 */
	private Short authenticatorIndex;
	/**
	 * The setter for this field is named setASMVersions, but the JSON key stays asmVersions.
	 */
	private Version[] asmVersions;
	/**
	 * Written to JSON under the key isUserEnrolled; the accessors are isUserEnrolled and
	 * setUserEnrolled.
	 */
	private Boolean isUserEnrolled;
	private Boolean hasSettings;
	private String  aaid;
	private String  assertionScheme;
	/**
	 * Stored as Short but set and read as short, so any short value passes through unchanged.
	 */
	private Short   authenticationAlgorithm;
	private Short[] attestationTypes;
	private Integer userVerification;
	private Short   keyProtection;
	private Short   matcherProtection;
	private Integer attachmentHint;
	private Boolean isSecondFactorOnly;
	private Boolean isRoamingAuthenticator;
	private String[] supportedExtensionIDs;
	private Short tcDisplay;
	private String tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private String title; 
	private String description;
	private String icon;
	
	public String getAAID() {
		return aaid;
	}
	public Version[] getAsmVersions() {
		return asmVersions;
	}
	public String getAssertionScheme() {
		return assertionScheme;
	}
	/**
	 * Unboxes the Integer, so this throws NullPointerException when the value was never set or was
	 * absent from the JSON. Every other getter here that returns int, short or boolean behaves the
	 * same way.
	 */
	public int getAttachmentHint() {
		return attachmentHint;
	}
	public Short[] getAttestationTypes() {
		return attestationTypes;
	}
	public short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}
	public short getAuthenticatorIndex() {
		return authenticatorIndex;
	}
	public String getDescription() {
		return description;
	}
	public String getIcon() {
		return icon;
	}
	public short getKeyProtection() {
		return keyProtection;
	}
	public short getMatcherProtection() {
		return matcherProtection;
	}
	public String[] getSupportedExtensionIDs() {
		return supportedExtensionIDs;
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
	public String getTitle() {
		return title;
	}
	public int getUserVerification() {
		return userVerification;
	}
	/**
	 * Unboxes hasSettings, so call it only after setHasSettings has run or the JSON has supplied a
	 * value.
	 */
	public boolean isHasSettings() {
		return hasSettings;
	}
	public boolean isRoamingAuthenticator() {
		return isRoamingAuthenticator;
	}
	public boolean isSecondFactorOnly() {
		return isSecondFactorOnly;
	}
	public boolean isUserEnrolled() {
		return isUserEnrolled;
	}
	public void setAAID(String aaid) {
		this.aaid = aaid;
	}
	public void setASMVersions(Version[] asmVersions) {
		this.asmVersions = asmVersions;
	}
	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
	/**
	 * Autoboxes the int, so after this call both getAttachmentHint and toJSON see the value.
	 */
	public void setAttachmentHint(int attachmentHint) {
		this.attachmentHint = attachmentHint;
	}
	public void setAttestationTypes(Short[] attestationTypes) {
		this.attestationTypes = attestationTypes;
	}
	public void setAuthenticationAlgorithm(short authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}
	public void setAuthenticatorIndex(short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setHasSettings(boolean hasSettings) {
		this.hasSettings = hasSettings;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setKeyProtection(short keyProtection) {
		this.keyProtection = keyProtection;
	}
	public void setMatcherProtection(short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}
	public void setRoamingAuthenticator(boolean isRoamingAuthenticator) {
		this.isRoamingAuthenticator = isRoamingAuthenticator;
	}
	public void setSecondFactorOnly(boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}
	public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
		this.supportedExtensionIDs = supportedExtensionIDs;
	}
	public void setTcDisplay(short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}
	public void setTcDisplayContentType(String tcDisplayContentType) {
		this.tcDisplayContentType = tcDisplayContentType;
	}
	public void setTcDisplayPNGCharacteristics(
			DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUserEnrolled(boolean isUserEnrolled) {
		this.isUserEnrolled = isUserEnrolled;
	}
	public void setUserVerification(int userVerification) {
		this.userVerification = userVerification;
	} 
	
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		// Writes only the non-null fields, using the field names as keys, so an object built from
		// partial JSON serializes back to the same keys.
		return gson.toJson(this);
	}
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
	
	@Override
	public String toString() {
		// Builds its text from the boxed fields directly, so unlike the primitive getters it
		// prints "null" for unset values instead of throwing.
		return "AuthenticatorInfo [authenticatorIndex=" + authenticatorIndex
				+ ", asmVersions=" + Arrays.toString(asmVersions)
				+ ", isUserEnrolled=" + isUserEnrolled + ", hasSettings="
				+ hasSettings + ", aaid=" + aaid + ", assertionScheme="
				+ assertionScheme + ", authenticationAlgorithm="
				+ authenticationAlgorithm + ", attestationTypes="
				+ Arrays.toString(attestationTypes) + ", userVerification="
				+ userVerification + ", keyProtection=" + keyProtection + ", matcherProtection="
				+ matcherProtection + ", attachmentHint=" + attachmentHint
				+ ", isSecondFactorOnly=" + isSecondFactorOnly
				+ ", isRoamingAuthenticator=" + isRoamingAuthenticator
				+ ", supportedExtensionIDs="
				+ Arrays.toString(supportedExtensionIDs) + ", tcDisplay="
				+ tcDisplay + ", tcDisplayContentType=" + tcDisplayContentType
				+ ", tcDisplayPNGCharacteristics="
				+ Arrays.toString(tcDisplayPNGCharacteristics) + ", title="
				+ title + ", description=" + description + ", icon=" + icon
				+ "]";
	}
	
	
}
