/*
 * Holds one authenticator's properties as a mutable bean and converts it to and from JSON through
 * the shared GJson.gson instance. toJSON writes the current field values. fromJSON parses a string
 * into a temporary instance and copies every field onto this one, so an existing object can be
 * refilled in place. The array getters and setters hand over the stored arrays themselves, so
 * changes made through them show up in later toJSON output.
 */
package com.dream.magic.fido.uaf.application;

import com.dream.magic.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.dream.magic.fido.uaf.protocol.Version;
import com.google.gson.JsonSyntaxException;

public class Authenticator {
	
	private String title;
	private String aaid;
	private String description;
	private Version[] supportedUAFVersions;
	private String assertionScheme;
	/**
	 * The numeric and flag fields use boxed types, so a key missing from the JSON stays null
	 * instead of becoming 0 or false, and Gson with its default settings leaves null fields out of
	 * toJSON output.
	 */
	private Short authenticationAlgorithm;
	private Short[] attestationTypes;
	private Integer userVerification;
	private Short keyProtection;
	private Short matcherProtection;
	private Integer attachmentHint;
	private Boolean isSecondFactorOnly;
	private Short tcDisplay;
	private String tcDisplayContentType;
	/**
	 * Gson fills these element objects by reflection from the nested JSON objects.
	 */
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private String icon;
	private String[] supportedExtensionIDs;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getAaid() {
		return aaid;
	}
	public void setAaid(String aaid) {
		this.aaid = aaid;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Version[] getSupportedUAFVersions() {
		return supportedUAFVersions;
	}
	public void setSupportedUAFVersions(Version[] supportedUAFVersions) {
		this.supportedUAFVersions = supportedUAFVersions;
	}
	public String getAssertionScheme() {
		return assertionScheme;
	}
	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
	public Short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}
	public void setAuthenticationAlgorithm(Short authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}
	public Short[] getAttestationTypes() {
		return attestationTypes;
	}
	public void setAttestationTypes(Short[] attestationTypes) {
		this.attestationTypes = attestationTypes;
	}
	public Integer getUserVerification() {
		return userVerification;
	}
	public void setUserVerification(Integer userVerification) {
		this.userVerification = userVerification;
	}
	public Short getKeyProtection() {
		return keyProtection;
	}
	public void setKeyProtection(Short keyProtection) {
		this.keyProtection = keyProtection;
	}
	public Short getMatcherProtection() {
		return matcherProtection;
	}
	public void setMatcherProtection(Short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}
	public Integer getAttachmentHint() {
		return attachmentHint;
	}
	public void setAttachmentHint(Integer attachmentHint) {
		this.attachmentHint = attachmentHint;
	}
	public Boolean getIsSecondFactorOnly() {
		return isSecondFactorOnly;
	}
	public void setIsSecondFactorOnly(Boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}
	public Short getTcDisplay() {
		return tcDisplay;
	}
	public void setTcDisplay(Short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}
	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}
	public void setTcDisplayContentType(String tcDisplayContentType) {
		this.tcDisplayContentType = tcDisplayContentType;
	}
	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}
	public void setTcDisplayPNGCharacteristics(
			DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String[] getSupportedExtensionIDs() {
		return supportedExtensionIDs;
	}
	public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
		this.supportedExtensionIDs = supportedExtensionIDs;
	}
	
	/**
	 * Keys are the Java field names as written, for example aaid and tcDisplayContentType, since
	 * the shared Gson sets no naming policy.
	 */
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	/**
	 * Every field is overwritten, including with null, so a JSON text that lacks a key clears that
	 * property rather than keeping its old value; refilling an object whose title is set from
	 * {"aaid":"x"} leaves aaid as x and title as null.
	 */
	public void fromJSON(String json) throws JsonSyntaxException {
		// Using this.getClass() lets a subclass be parsed as itself. A JsonSyntaxException from
		// malformed text escapes before any field is touched, so the object keeps its old state.
		// Input that Gson maps to null, such as a null string, leaves copy null, and the first
		// getter call throws a NullPointerException.
		Authenticator copy = GJson.gson.fromJson(json, this.getClass());
		this.title = copy.getTitle();
		this.aaid = copy.getAaid();
		this.description = copy.getDescription();
		this.supportedUAFVersions = copy.getSupportedUAFVersions();
		this.assertionScheme = copy.getAssertionScheme();
		this.authenticationAlgorithm = copy.getAuthenticationAlgorithm();
		this.attestationTypes = copy.getAttestationTypes();
		this.userVerification = copy.getUserVerification();
		this.keyProtection = copy.getKeyProtection();
		this.matcherProtection = copy.getMatcherProtection();
		this.attachmentHint = copy.getAttachmentHint();
		this.isSecondFactorOnly = copy.getIsSecondFactorOnly();
		this.tcDisplay = copy.getTcDisplay();
		this.tcDisplayContentType = copy.getTcDisplayContentType();
		this.tcDisplayPNGCharacteristics = copy.getTcDisplayPNGCharacteristics();
		this.icon = copy.getIcon();
		this.supportedExtensionIDs = copy.getSupportedExtensionIDs();
	}

}
