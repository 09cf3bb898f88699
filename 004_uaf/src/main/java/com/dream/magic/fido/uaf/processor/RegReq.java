package com.dream.magic.fido.uaf.processor;

import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;
import com.dream.magic.fido.uaf.protocol.ChannelBinding;
import com.dream.magic.fido.uaf.protocol.FinalChallengeParams;
import com.dream.magic.fido.uaf.protocol.Policy;
import com.dream.magic.fido.uaf.protocol.RegistrationRequest;
import com.dream.magic.fido.uaf.protocol.TrustedFacets;

import java.util.ArrayList;

/**
 * This class represents a class for the UAF "RegRequest"
 * 
 *
 */
public class RegReq {
    private RegistrationRequest regReq; // registration request object
    private TrustedFacets trustedFacets; // reference to TrustedFacet object
    private AuthenticatorInfo[] authInfos; // reference containing
    // AuthenticatorInfos
    private String fcp; // Final challenge parameters,This value is to produce
    // final challenge
    private ArrayList<AuthenticatorInfo> noAcceptedList = null; // disallowed authenticators with a key id

    /**
     * Constructor of RegReq
     */
    public RegReq() {
        regReq = new RegistrationRequest();

    }

    /**
     * Parses and then validates the request, and reports either kind of failure as UAFException
     * 1400 with the cause's message. Call this before setAuthenticatorInfos, which reads the
     * parsed policy.
     */
    public void parseMessage(String dataPackage) throws UAFException {
        try {
            regReq.fromJSON(dataPackage);
        } catch (Exception e) {
            throw new UAFException(1400, e.getMessage());
        }

        // Basic Validity Checks
        try {
            // Validate registration request before processing it
            regReq.validate();
        } catch (Exception e) {
            throw new UAFException(1400, e.getMessage());
        }

    }

    /**
     * Methods to Process Select Authenticator Information
     * 
     * @param src
     */
    public void setAuthenticatorInfos(AuthenticatorInfo[] src) {
        this.authInfos = new AuthenticatorInfo[src.length];
        // retrieve selected Authenticator Information
        this.authInfos = src;
        // build list of authenticators disallowed by the policy
        Policy pl = regReq.getPolicy();
        ArrayList<AuthenticatorInfo> temp = null;
        // src must not be null. Its entries are the caller's own objects, so setting the key ID
        // below changes them in place.
        for (AuthenticatorInfo ai : this.authInfos) {
            if (pl.isDisallowed(ai)) {
                if (temp == null) {
                    temp = new ArrayList<AuthenticatorInfo>();
                }
                // The key ID comes from the policy entry for this AAID and may be null. Such
                // entries are dropped in the next loop.
                ai.setKeyID(pl.getKeyIDForAAID(ai.getAAID()));
                temp.add(ai);
            }
        }
        // keep only the disallowed authenticators that have a key id
        if (temp != null) {
            for (int i = 0; i < temp.size(); i++) {
                AuthenticatorInfo ai = temp.get(i);
                if (ai.getKeyID() != null) {
                    // noAcceptedList stays null when no disallowed authenticator has a key ID. A
                    // later call adds to the existing list rather than replacing it.
                    if (this.noAcceptedList == null) {
                        this.noAcceptedList = new ArrayList<AuthenticatorInfo>();
                    }
                    this.noAcceptedList.add(ai);
                }
            }
        }
    }

    /**
     * Methods to get No Acceptable value
     * 
     * @return disallowed authenticators that have a key id
     */
    public ArrayList<AuthenticatorInfo> getNoAcceptedList() {
        // Returns null, not an empty list, when nothing qualified.
        return this.noAcceptedList;
    }

    /**
     * Methods to save the information that are related to facets
     * 
     * @param dataPackage
     */
    public void setTrustedFacets(String dataPackage) {
        try {
            trustedFacets = TrustedFacets.fromJSON(dataPackage);
        } catch (UAFException e) {
            e.printStackTrace();
        }
    }

    /**
     * Methods to get App Id
     * 
     * @return app id
     */
    public String getAppID() {
        return regReq.getHeader().getAppID();
    }

    /**
     * Methods to get operation
     * 
     * @return operation
     */
    public String getOperation() {
        return regReq.getHeader().getOp();
    }

    /**
     * Method to get challenge parameter
     * 
     * @return challenge
     */
    public String getChallenge() {
        return regReq.getChallenge();
    }

    /**
     * Methods to get policy
     * 
     * @return regReq.getPolicy
     */
    public Policy getPolicy() {
        return regReq.getPolicy();
    }

    /**
     * Methods to get the registration request
     * 
     * @return regReq
     */
    public RegistrationRequest getRegisterRequest() {
        return regReq;
    }

    /**
     * Methods to Get FCP
     * 
     * @return fcp
     */
    public String getFinalChallengeParams() {
        return this.fcp;
    }

    /**
     * Method to find the matching authenticators, verify the facet and build
     * the final challenge parameters
     * 
     * @param appId
     * @param channelBindings
     * @return AuthenticatorInfo two dimensional array
     * @throws UAFException
     */
    public AuthenticatorInfo[][] process(String appId, String channelBindings)
            throws UAFException, InvalidException {
        // Matching runs before the facet check, so a failing facet check throws and the match
        // result is discarded.
        Policy policy = regReq.getPolicy();

        // Find Matches
        AuthenticatorInfo[][] result = policy.findMatches(this.authInfos);

        // get Trusted Facet helper info
        if (trustedFacets != null) {
            // Runs only when trusted facets were set; otherwise any appId is accepted.
            if (!this.trustedFacets.verifyFacetID(appId)) {
                throw new UAFException(-14);
            }
        }

        // get Channel Binding info even if it is null
        ChannelBinding channelBinding = new ChannelBinding();
        // A null value still yields an empty ChannelBinding in the final challenge parameters.
        if (channelBindings != null) {
            channelBinding.fromJSON(channelBindings);
        }

        // create Final Challenge Parameters info
        // Get AppId from Reg request, this could be different than appId which
        // was passed by default as app attestation facet id
        String regAppId = regReq.getHeader().getAppID();
        FinalChallengeParams fcParams = new FinalChallengeParams();
        // The request's app ID takes precedence. The caller's appId fills in only when it is null
        // or empty.
        if (regAppId == null || regAppId.isEmpty()) {
            fcParams.setAppID(appId);
        } else {
            fcParams.setAppID(regAppId);
        }
        fcParams.setChallenge(regReq.getChallenge());
        // The facet ID is always the caller's appId.
        fcParams.setFacetID(appId);
        fcParams.setChannelBinding(channelBinding);

        // fcp is null until process gets this far.
        this.fcp = fcParams.toJSON();

        return result;
    }
}
