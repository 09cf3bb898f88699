/*
 * Holds one authenticator record as a mutable value object with an empty constructor and a getter
 * and setter per field, so each field starts as null, 0 or false until its setter runs. The fields
 * fall into four groups: common state (AAID, index, asmVersions, enrollment and settings flags),
 * capability data (scheme, algorithm, attestation, verification, protection, attachment and
 * extension fields), tc display data, and title, description and icon text. No method checks or
 * converts a value, so callers own the encoding of every string field.
 */
package com.dream.magic.fido.authenticator.common.asm.db;

/**
 * ASM Authenticator에 대응되는 VO 객체
 * 
 */
public class ASMAuthenticator {
	
    // Common
	private String aaid;
	/**
	 * The index, algorithm, protection and tcDisplay fields are short, so passing an int
	 * expression to their setters needs an explicit cast.
	 */
	private short authenticatorIndex;
	private String asmVersions;
	private boolean userEnrolled;
	private boolean hasSettings;
	
	// Information
	private String assertionscheme;
	private short authenticationAlg;
	private String attestationTypes;
	/**
	 * userVerification and attachmentHint are int, so they can hold values that would not fit the
	 * short fields beside them.
	 */
	private int userVerification;
	private short keyProtection;
	private short matcherProtection;
	private int attachmentHint; 
	private boolean secondFactorOnly;
	private boolean roamingAuthenticator;
	
	/**
	 * Kept as a single String; if it holds several ids, the caller chooses and applies the
	 * separator.
	 */
	private String supportedExtensionIds;
	
	/**
	 * These three fields are reached through accessors spelled TCDisplay, TCContentType and
	 * TCPNGs. Mapping based on accessors therefore sees those names rather than the field names.
	 */
	private short tcDisplay;
	private String tcContentType;
	private String tcPngs;
	
	private String title;
	private String description;
	private String icon;
	
	public ASMAuthenticator() {}
	
	/**
	 * The accessor is spelled getAAID while the field is aaid, so field-based and accessor-based
	 * serializers see different property names.
	 */
	public String getAAID() {
		return aaid;
	}
	
	public String getAsmVersions() {
		return asmVersions;
	}
	
	public String getAssertionscheme() {
		return assertionscheme;
	}
	
	public int getAttachmentHint() {
		return attachmentHint;
	}
	
	public String getAttestationTypes() {
		return attestationTypes;
	}
	
	public short getAuthenticationAlg() {
		return authenticationAlg;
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
	
	public String getSupportedExtensionIds() {
		return supportedExtensionIds;
	}
	
	public String getTCContentType() {
		return tcContentType;
	}
	
	public short getTCDisplay() {
		return tcDisplay;
	}
	
	public String getTCPNGs() {
		return tcPngs;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getUserVerification() {
		return userVerification;
	}
	
	public boolean isHasSettings() {
		return hasSettings;
	}
	
	public boolean isRoamingAuthenticator() {
		return roamingAuthenticator;
	}
	
	public boolean isSecondFactorOnly() {
		return secondFactorOnly;
	}
	
	public boolean isUserEnrolled() {
		return userEnrolled;
	}
	
	public void setAAID(String aaid) {
		this.aaid = aaid;
	}
	
	public void setAsmVersions(String asmVersions) {
		this.asmVersions = asmVersions;
	}
	
	public void setAssertionscheme(String assertionscheme) {
		this.assertionscheme = assertionscheme;
	}
	
	public void setAttachmentHint(int attachmentHint) {
		this.attachmentHint = attachmentHint;
	}
	
	public void setAttestationTypes(String attestationTypes) {
		this.attestationTypes = attestationTypes;
	}
	
	public void setAuthenticationAlg(short authenticationAlg) {
		this.authenticationAlg = authenticationAlg;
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
	
	public void setIcon(String icon){
		this.icon = icon;
	}
	
	public void setKeyProtection(short keyProtection) {
		this.keyProtection = keyProtection;
	}
	
	public void setMatcherProtection(short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}
	
	public void setRoamingAuthenticator(boolean roamingAuthenticator) {
		this.roamingAuthenticator = roamingAuthenticator;
	}
	
	public void setSecondFactorOnly(boolean secondFactorOnly) {
		this.secondFactorOnly = secondFactorOnly;
	}
	
	public void setSupportedExtensionIds(String supportedExtensionIds) {
		this.supportedExtensionIds = supportedExtensionIds;
	}
	
	public void setTCContentType(String tcContentType) {
		this.tcContentType = tcContentType;
	}
	
	public void setTCDisplay(short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}
	
	public void setTCPNGs(String tcPngs) {
		this.tcPngs = tcPngs;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setUserEnrolled(boolean userEnrolled) {
		this.userEnrolled = userEnrolled;
	}
	
	public void setUserVerification(int userVerification) {
		this.userVerification = userVerification;
	}

	/**
	 * Some log labels differ from the field names: attestationTypes prints as authenticatorTypes,
	 * attachmentHint as attachmenthint, userEnrolled as isUserEnrolled and tcContentType as
	 * contentType. Search logs by these labels. A null string prints as the text null.
	 */
	@Override
	public String toString() {
		return "Authenticator [AAID=" + aaid + ", authenticatorIndex="
				+ authenticatorIndex + ", asmVersions=" + asmVersions
				+ ", isUserEnrolled=" + userEnrolled + ", hasSettings="
				+ hasSettings + ", assertionscheme=" + assertionscheme
				+ ", authenticationAlg=" + authenticationAlg
				+ ", authenticatorTypes=" + attestationTypes
				+ ", userVerification=" + userVerification + ", keyProtection="
				+ keyProtection + ", matcherProtection=" + matcherProtection
				+ ", attachmenthint=" + attachmentHint
				+ ", isSecondFactorOnly=" + secondFactorOnly
				+ ", isRoamingAuthenticator=" + roamingAuthenticator
				+ ", supportedExtensionIds=" + supportedExtensionIds
				+ ", TCDisplay=" + tcDisplay + ", contentType=" + tcContentType
				+ ", tcPNGs=" + tcPngs + ", title=" + title + ", description="
				+ description + ", icon=" + icon + "]";
	}
	
}
