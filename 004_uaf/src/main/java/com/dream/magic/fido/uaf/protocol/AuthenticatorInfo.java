/*
 * Holds the descriptive properties of one authenticator and converts them to and from JSON with a
 * Gson instance built locally in each call. fromJSON parses the text into a temporary instance and
 * copies every field across, so the receiving object keeps its identity. toJSON writes the fields
 * back out with pretty printing. validate is empty, so after parsing any boxed field may be null
 * and any boolean may be false simply because its key was absent.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AuthenticatorInfo implements UAFObject {
	private Short authenticatorIndex;
	private Version [] asmVersions;
	/**
	 * Gson matches JSON keys to field names, not accessor names, so this value travels under the
	 * key isUserEnrolled; likewise the AAID travels as aaid even though its accessors are getAAID
	 * and setAAID.
	 */
	private boolean isUserEnrolled;
	private boolean hasSettings;
	private String aaid;
	private String assertionScheme;
	/**
	 * Numeric codes are kept boxed, so a key missing from the JSON leaves null rather than zero,
	 * and unboxing such a value throws NullPointerException.
	 */
	private Short authenticationAlgorithm;
	private Short [] attestationTypes;
	private Integer userVerification;
	private Short keyProtection;
	private Short matcherProtection;
	private Integer  attachmentHint;
	private boolean isSecondFactorOnly;
	private boolean isRoamingAuthenticator;
	private String  [] supportedExtensionIDs;
	private Short  tcDisplay;
	private String  tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor [] tcDisplayPNGCharacteristics;
	private String title;
	private String description;
	private String icon;
        /**
         * Like the other array fields, this holds whatever array the setter was given, without a
         * copy, so later changes the caller makes to that array show up here and in toJSON output.
         */
        private String [] keyID;

    public String[] getKeyID() {
        return keyID;
    }

    public void setKeyID(String[] keyID) {
        this.keyID = keyID;
    }

    public Short getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public void setAuthenticatorIndex(Short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public Version[] getAsmVersions() {
		return asmVersions;
	}

	public void setAsmVersions(Version[] asmVersions) {
		this.asmVersions = asmVersions;
	}

	public boolean isUserEnrolled() {
		return isUserEnrolled;
	}

	public void setUserEnrolled(boolean isUserEnrolled) {
		this.isUserEnrolled = isUserEnrolled;
	}

	public boolean isHasSettings() {
		return hasSettings;
	}

	public void setHasSettings(boolean hasSettings) {
		this.hasSettings = hasSettings;
	}

	public String getAAID() {
		return aaid;
	}

	public void setAAID(String aaid) {
		this.aaid = aaid;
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

	public boolean isSecondFactorOnly() {
		return isSecondFactorOnly;
	}

	public void setSecondFactorOnly(boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}

	public boolean isRoamingAuthenticator() {
		return isRoamingAuthenticator;
	}

	public void setRoamingAuthenticator(boolean isRoamingAuthenticator) {
		this.isRoamingAuthenticator = isRoamingAuthenticator;
	}

	public String[] getSupportedExtensionIDs() {
		return supportedExtensionIDs;
	}

	public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
		this.supportedExtensionIDs = supportedExtensionIDs;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/*
	 * Inherited methods
	 */

	
	@Override
	public void fromJSON(String json)  {
		// Pretty printing only shapes output, so it makes no difference to parsing here.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		
		// super.getClass() returns the runtime class of this object, the same as getClass(), so a
		// subclass instance is parsed as that subclass before the cast.
		AuthenticatorInfo ai = (AuthenticatorInfo) gson.fromJson(json, super.getClass());
		
		// Because every field is copied, a key absent from the JSON replaces the old value with
		// null, or false for booleans, rather than keeping it.
		this.authenticatorIndex = ai.getAuthenticatorIndex(); 
		this.asmVersions = ai.getAsmVersions(); 
		this.isUserEnrolled = ai.isUserEnrolled();
		this.hasSettings = ai.isHasSettings(); 
		this.aaid = ai.getAAID();
		this.assertionScheme = ai.getAssertionScheme();
		this.authenticationAlgorithm = ai.getAuthenticationAlgorithm();
		this.attestationTypes = ai.getAttestationTypes(); 
		this.userVerification = ai.getUserVerification(); 
		this.keyProtection = ai.getKeyProtection();
		this.matcherProtection = ai.getMatcherProtection(); 
		this.attachmentHint = ai.getAttachmentHint();
		this.isSecondFactorOnly = ai.isSecondFactorOnly();
		this.isRoamingAuthenticator = ai.isRoamingAuthenticator(); 
		this.supportedExtensionIDs = ai.getSupportedExtensionIDs();
		this.tcDisplay = ai.getTcDisplay();
		this.tcDisplayContentType = ai.getTcDisplayContentType(); 
		this.tcDisplayPNGCharacteristics = ai.getTcDisplayPNGCharacteristics(); 
		this.title = ai.getTitle();
		this.description = ai.getDescription();
		this.icon = ai.getIcon();
		this.keyID = ai.getKeyID();
	}


	@Override
	public String toJSON() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// This builder does not enable serializeNulls, so Gson leaves out null fields and unset
		// boxed values and arrays do not appear in the output.
		return gson.toJson(this); 
	}


	/**
	 * Nothing is checked, so validate never rejects an incomplete authenticator description.
	 */
	@Override
	public void validate()  {
	}
	
}
