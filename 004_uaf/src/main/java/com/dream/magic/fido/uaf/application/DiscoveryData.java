/*
 * Groups supported UAF versions, a vendor string, a client version and an array of Authenticator
 * records into one object, which is converted to and from JSON with GJson.gson.
 */
package com.dream.magic.fido.uaf.application;

import com.dream.magic.fido.uaf.protocol.Version;
import com.google.gson.JsonSyntaxException;

public class DiscoveryData {

	private Version[] supportedUAFVersions;
	private String clientVendor;
	private Version clientVersion;
	private Authenticator[] availableAuthenticators;
	
	public Version[] getSupportedUAFVersions() {
		return supportedUAFVersions;
	}
	public void setSupportedUAFVersions(Version[] supportedUAFVersions) {
		this.supportedUAFVersions = supportedUAFVersions;
	}
	public String getClientVendor() {
		return clientVendor;
	}
	public void setClientVendor(String clientVendor) {
		this.clientVendor = clientVendor;
	}
	public Version getClientVersion() {
		return clientVersion;
	}
	public void setClientVersion(Version clientVersion) {
		this.clientVersion = clientVersion;
	}

	public Authenticator[] getAvailableAuthenticators() {
		return availableAuthenticators;
	}
	public void setAvailableAuthenticators(Authenticator[] availableAuthenticators) {
		this.availableAuthenticators = availableAuthenticators;
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	/**
	 * Like Authenticator.fromJSON, this refills the current object, so any key absent from the
	 * text resets its field to null; the nested Authenticator entries are built by Gson
	 * reflection, not by Authenticator.fromJSON, and the parsed array is taken over as is.
	 */
	public void fromJSON(String json) throws JsonSyntaxException {
		DiscoveryData copy = GJson.gson.fromJson(json, this.getClass());
		this.supportedUAFVersions = copy.getSupportedUAFVersions();
		this.clientVendor = copy.getClientVendor();
		this.clientVersion = copy.getClientVersion();
		this.availableAuthenticators = copy.getAvailableAuthenticators();
	}
	
}
