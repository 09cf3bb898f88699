package com.dream.magic.fido.uaf.processor;

import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.protocol.DeregisterAuthenticator;
import com.dream.magic.fido.uaf.protocol.DeregistrationRequest;

/**
 * This class represents deregistration request message and methods. For
 * parsing and validation of a deregistration request message. It takes a
 * DeregisterAuthenticator and returns uaf deregister request.
 *
 */
public class DeregReq {
	private DeregistrationRequest deregReq;

	/**
	 * Constructor of DeregReq
	 */
	public DeregReq() {
		this.deregReq = new DeregistrationRequest();
	}

	/**
	 * Methods to get UAF de-registration Request
	 * 
	 * @return deregistration
	 */
	public DeregistrationRequest getDeregReq() {
		return deregReq;
	}

	/**
	 * Method to get Deregister authenticator
	 * 
	 * @return deregister
	 */
	public DeregisterAuthenticator[] getDeregisterAuthenticators() {
		return this.deregReq.getAuthenticators();
	}

	/**
	 * Methods to get appId from deregister request
	 * 
	 * @return app id
	 */
	public String getAppID() {
		return this.deregReq.getHeader().getAppID();
	}

	/**
	 * methods to get UAF de-registration request
	 * 
	 * @return deregReq
	 */
	public DeregistrationRequest getDeregistrationRequest() {
		// Returns the same object as getDeregReq.
		return this.deregReq;
	}

	/**
	 * Method to extract the deregistration string that is stored in
	 * dataPackage,
	 * 
	 * @param dataPackage
	 * @throws UAFException
	 */
	public void parseMessage(String dataPackage) throws UAFException {
		try {
			deregReq.fromJSON(dataPackage);
		} catch (Exception e) {
			// Malformed JSON and every other parse failure become UAFException 1400 with the
			// cause's message. Validation below runs only on a complete parse.
			throw new UAFException(1400, e.getMessage());
		}

		// Basic Validity Checks
		try {
			// Validate deregistration request before processing it
			deregReq.validate();
		} catch (Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
	}

	/**
	 * Method to get the authenticators of the deregistration request
	 * 
	 * @return DeregisterAuthenticator[]
	 * @throws UAFException
	 * @throws InvalidException
	 */
	public DeregisterAuthenticator[] process()
			throws UAFException, InvalidException {
		// No further checks are made here. This returns the authenticators validated in
		// parseMessage, so call that first.
		return this.deregReq.getAuthenticators();
	}
}
