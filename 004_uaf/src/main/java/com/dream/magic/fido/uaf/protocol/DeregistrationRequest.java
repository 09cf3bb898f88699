/*
 * Builds and validates a deregistration message made of an operation header and the authenticators
 * to remove. Its JSON form is an array holding this single request, and fromJSON reads only the
 * first element of such an array.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.util.ObjectCheck;

public class DeregistrationRequest implements UAFObject {
	private OperationHeader header;
	private DeregisterAuthenticator [] authenticators;
	
	public DeregistrationRequest() {

	}
	
	
	/**
	 * The header gets op Dereg and the given version. The array is created only when devs is above
	 * zero, and its slots start null, so each slot must be filled through setAuthenticator before
	 * validate calls validate on every element. With devs of zero or less the array stays null,
	 * and setAuthenticator would throw.
	 */
	public DeregistrationRequest(int major, int minor, int devs) {
		header = new OperationHeader();
		header.setVersion(major, minor);
		header.setOp("Dereg");
		
		if (devs > 0) {
			authenticators = new DeregisterAuthenticator[devs];
		}
	}

	public DeregisterAuthenticator [] getAuthenticators() {
		return authenticators;
	}

	public void setAuthenticator(DeregisterAuthenticator authenticator, int i) {
		authenticators[i] = authenticator;
	}
	
	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(this.getClass().getName());
			
		oc.setObject(header);
		oc.nullCheck();
			
		header.validate();
		
		oc.setObject(authenticators);
		oc.nullCheck();
		
		// An empty array passes the null check but is still rejected, with code -8.
		if (authenticators.length == 0) {
			throw new InvalidException(-8, this.getClass().getName()); 	
		}
		
		for (int i = 0; i < authenticators.length; i++) {
			authenticators[i].validate();			
		}
		
	}
	
	
	@Override
	public String toJSON() {
		// the message is sent as a one-element array
		DeregistrationRequest [] d = new DeregistrationRequest[1];
		d[0] = this;
	
		return GJson.gson.toJson(d); 
	}

	@Override
	public void fromJSON(String json) throws InvalidException {
		// A JSON array with no elements makes devs[0] throw ArrayIndexOutOfBoundsException, and
		// any elements after the first are ignored.
		DeregistrationRequest [] devs = GJson.gson.fromJson(json, DeregistrationRequest[].class);
		
		DeregistrationRequest r = devs[0];
		this.setHeader(r.getHeader()); 
		this.setAuthenticators(r.getAuthenticators());
	}
		
	
	public OperationHeader getHeader() {
		return header;
	}



	public void setHeader(OperationHeader header) {
		this.header = header;
	}


	public void setAuthenticators(DeregisterAuthenticator[] authenticators) {
		this.authenticators = authenticators;
	}

	/**
	 * Requires a header, which the no-argument constructor does not create.
	 */
	public void setAppID(String fc) {
		header.setAppID(fc);
		
	}

}
