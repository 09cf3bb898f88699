/*
 * Names one authenticator registration to remove by its AAID and key ID, with validate applying
 * null, empty, length and format checks to both values.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.util.ObjectCheck;

public class DeregisterAuthenticator implements UAFObject {
	public String aaid;
	public String keyID;
	/**
	 * Limits used by validate: the AAID at most 9 and the key ID between 32 and 2048, each
	 * measured as ObjectCheck measures them.
	 */
	private final int aaidMaxSize = 9;
	private final int keyIDMaxSize = 2048;
	private final int keyIDMinSize = 32;
	
	
	public String getAAID() {
		return aaid;
	}

	public void setAAID(String AAID) {
		this.aaid = AAID;
	}

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}
	
	public DeregisterAuthenticator() {
		
	}
	
	
	public String toJSON() {
		return GJson.gson.toJson(this);		

	}


	@Override
	public void fromJSON(String json) throws InvalidException {
		DeregisterAuthenticator da = (DeregisterAuthenticator) GJson.gson.fromJson(json, this.getClass());
		
		this.setAAID(da.getAAID()); 
		this.setKeyID(da.getKeyID()); 

	}


	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(this.getClass().getName());
		
		// Checks run on the AAID first and then on the key ID, in the order null, empty, length,
		// then format; the key ID must also be base64url text.
		oc.setObject(aaid);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(aaidMaxSize);
		oc.aaidCheck(aaid);
		
		oc.setObject(keyID);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(keyIDMaxSize);
		oc.bufferMinCheck(keyIDMinSize);
		oc.checkBase64URL();
	}

}
