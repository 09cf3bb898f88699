package com.dream.magic.fido.uaf.processor;

import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.protocol.AuthenticationRequest;
import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;
import com.dream.magic.fido.uaf.protocol.ChannelBinding;
import com.dream.magic.fido.uaf.protocol.FinalChallengeParams;
import com.dream.magic.fido.uaf.protocol.Policy;
import com.dream.magic.fido.uaf.protocol.TrustedFacets;

/**
 * This class represents authentication request message and methods. For
 * parsing and validation of an authentication message. 
 *
 */
public class AuthReq {
	private AuthenticationRequest authReq;// authentication request object
	private TrustedFacets trustedFacets;// reference to TrustedFacet object
	private AuthenticatorInfo[] authInfos;// reference to the array of
	// AuthenticatorInfo

	private String fcp; // final challenge parameters

	/**
	 * Constructor of AuthReq
	 */
	public AuthReq() {
		authReq = new AuthenticationRequest();
		authInfos = null;
	}

	/**
	 * Methods to get authentication request processed
	 * 
	 * @return authentication request object
	 */
	public AuthenticationRequest getAuthReq() {
		return this.authReq;
	}

	/**
	 * Methods to take array of AuthenticatorInfo parameters
	 * 
	 * @param authInfos
	 */
	public void setAuthenticatorInfos(AuthenticatorInfo[] authInfos) {
		this.authInfos = authInfos;
	}

	/**
	 * Methods to create TrustedFacets object by calling the fromJSON method
	 * from TrustedFacets
	 * 
	 * @param facet
	 */
	public void setTrustedFacets(String facet) {
		try {
			this.trustedFacets = TrustedFacets.fromJSON(facet);
		} catch (UAFException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Methods to get app id from authentication request
	 * 
	 * @return app id
	 */
	public String getAppID() {
		return this.authReq.getHeader().getAppID();
	}

	/**
	 * Methods to get challenge string from authentication request
	 * 
	 * @return challenge
	 */
	public String getChallenge() {
		return this.authReq.getChallenge();
	}

	/**
	 * Method to get final challenge parameters string
	 * 
	 * @return final challenge parameters
	 */
	public String getFinalChallengeParams() {
		return this.fcp;
	}

	/**
	 * Methods to get the operation from the request header
	 * 
	 * @return operation
	 */
	public String getOperation() {
		return this.authReq.getHeader().getOp();
	}

	/**
	 * Methods to get the policy of the authentication request
	 * 
	 * @return policy
	 */
	public Policy getPolicy() {
		return this.authReq.getPolicy();
	}

	/**
	 * Methods to check whether the policy is empty or not
	 * 
	 * @return true/false
	 */
	public boolean isPolicyEmpty() {
		// Needs a parsed request. validate rejects a missing policy, but before parseMessage
		// succeeds the policy can be null and this call then throws.
		Policy policy = this.authReq.getPolicy();
		return policy.isEmpty();
	}

	/**
	 * Method to extract the data that is stored in dataPackage, this will be
	 * processed and the objects are created
	 * 
	 * @param dataPackage
	 * @throws UAFException
	 * @throws InvalidException
	 */
	public void parseMessage(String dataPackage) throws UAFException,
			InvalidException {
		// Every parse failure is reported as UAFException 1400 with the cause's message, including
		// malformed JSON and an empty message array.
		try {
			authReq.fromJSON(dataPackage);
		} catch (Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
		
		// Validation runs only after a complete parse, and its failures also map to 1400.
		try {
			authReq.validate();
		} catch (Exception e) {
			throw new UAFException(1400, e.getMessage());
		}		
	}

	/**
	 * Method to verify the facet, build the final challenge parameters and
	 * find the matching authenticators
	 * 
	 * @param appId
	 * @param cb
	 * @return two dimensional array of AuthenticatorInfo
	 * @throws UAFException
	 * @throws InvalidException
	 */
	public AuthenticatorInfo[][] process(String appId, String cb)
			throws UAFException, InvalidException {
		// get Trusted Facet helper info
		if (this.trustedFacets != null) {
			// The facet check runs only when trusted facets were set; otherwise any appId is
			// accepted here.
			if (!this.trustedFacets.verifyFacetID(appId)) {
				throw new UAFException(-14);
			}
		}

		// get Channel Binding info even if it is null
		ChannelBinding channelBinding = new ChannelBinding();
		// A null cb still yields an empty ChannelBinding, so the final challenge parameters always
		// carry a channel binding object.
		if (cb != null) {
			channelBinding.fromJSON(cb);
		}

		// Get AppId from Auth request, this could be different than appId
		// which was passed by default as app attestation facet id
		String authAppId = authReq.getHeader().getAppID();

		// create Final Challenge Parameters info
		FinalChallengeParams fcParams = new FinalChallengeParams();
		// The request's own app ID takes precedence. The caller's appId fills in only when it is
		// null or empty.
		if (authAppId == null || authAppId.isEmpty()) {
			fcParams.setAppID(appId);
		} else {
			fcParams.setAppID(authAppId);
		}
		fcParams.setChallenge(authReq.getChallenge());
		// The facet ID is always the caller's appId, even when the app ID above came from the
		// request.
		fcParams.setFacetID(appId);
		fcParams.setChannelBinding(channelBinding);
		// fcp stays null until process gets this far, and getFinalChallengeParams returns it as
		// is.
		this.fcp = fcParams.toJSON();

		// Find and Match Processing
		AuthenticatorInfo[][] result = null;
		Policy policy = this.authReq.getPolicy();
		// With no accepted list there is nothing to match, so the caller gets null rather than an
		// empty array.
		if (policy.getAccepted() == null) {
			return null;
		}
		result = policy.findMatches(this.authInfos);
		return result;
	}
}
