/*
 * Carries the values that both sides bind into a challenge check: appID, challenge, facetID and
 * channel binding. toJSON and fromJSON are inverses, going from JSON text to UTF-8 bytes to
 * Base64URL and back. validate checks each field's presence and length. verify compares a received
 * object against an expected one that also carries the TrustedFacets list, and throws UAFException
 * on the first mismatch.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.uaf.util.ObjectCheck;

import java.io.UnsupportedEncodingException;

/**
 * 终止ChallengeParams对象
 *
 */
public class FinalChallengeParams implements UAFObject {
    private String appID;
    private String challenge;
    private String facetID;
    private ChannelBinding channelBinding;
    /**
     * transient keeps the facet list out of the Gson output, so it must be set with
     * setTrustedFacets on the expected object before verify is called.
     */
    private transient TrustedFacets trustedFacets;

    /**
     * Length limits used by validate: appID and facetID at most 512, and challenge from 8 to 64.
     */
    private final int appIDMaxSize = 512;
    private final int challengeMaxSize = 64;
    private final int challengeMinSize = 8;
    private final int facetIDMaxSize = 512;

    public FinalChallengeParams() {
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getFacetID() {
        return facetID;
    }

    public void setFacetID(String facetID) {
        this.facetID = facetID;
    }

    public ChannelBinding getChannelBinding() {
        return channelBinding;
    }

    public void setChannelBinding(ChannelBinding channelBinding) {
        this.channelBinding = channelBinding;
    }

    @Override
    public String toJSON() {
        String json = GJson.gson.toJson(this);
        String base64url = null;
        try {
            base64url = Base64URLHelper.encodeToString(json.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base64url;
    }

    @Override
    public void fromJSON(String json) throws InvalidException {
        byte[] bytes = null;
        // Reverses toJSON by decoding Base64URL, reading the bytes as UTF-8 and then parsing with
        // Gson. trustedFacets is left as it was because it is not in the JSON.
        bytes = Base64URLHelper.decode(json);
        String data;
        try {
            data = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new InvalidException(-12, getClass().getName());
        }
        FinalChallengeParams finalChallengeP = (FinalChallengeParams) GJson.gson.fromJson(data, getClass());
        this.appID = finalChallengeP.getAppID();
        this.challenge = finalChallengeP.getChallenge();
        this.facetID = finalChallengeP.getFacetID();
        this.channelBinding = finalChallengeP.getChannelBinding();

    }

    /**
     * Called on the received params with the expected ones as parm, and returns true or throws,
     * never false. An empty expected appID means this.appID must be listed in parm's trusted
     * facets; otherwise the two appIDs must be equal. parm's appID must not be null.
     */
    public boolean verify(FinalChallengeParams parm, boolean isAuthentication) throws UAFException {
        if (parm.getAppID().isEmpty()) {
            if (!parm.getTrustedFacets().verifyFacetID(this.appID)) {
                throw new UAFException(1498, "AppID is not found in TrustedFacets");
            }
        } else {
            if (!this.appID.equals(parm.getAppID())) {
                throw new UAFException(1498, "AppID mismatched");
            }
        }
        if (!this.challenge.equals(parm.getChallenge())) {
            throw new UAFException(1498, "Challenge value mismatched");
        }
        // The facetID is always checked against the trusted facets, so parm.getTrustedFacets()
        // must be non-null by this point.
        if (!parm.getTrustedFacets().verifyFacetID(this.facetID)) {
            throw new UAFException(1498, "FacetID is not found in TrustedFacets");
        }
        // Channel bindings are compared only for authentication, and a mismatch throws code 1490.
        if (isAuthentication) {
            if (!this.channelBinding.verify(parm.getChannelBinding()))
                throw new UAFException(1490);
        }
        return true;
    }

    @Override
    public void validate() throws InvalidException {
        ObjectCheck oc = new ObjectCheck(getClass().getName());
        oc.setObject(appID);
        oc.nullCheck();
        oc.emptyCheck();
        oc.bufferMaxCheck(appIDMaxSize);

        oc.setObject(challenge);
        oc.nullCheck();
        oc.emptyCheck();
        oc.bufferMaxCheck(challengeMaxSize);
        oc.bufferMinCheck(challengeMinSize);

        oc.setObject(facetID);
        oc.nullCheck();
        oc.emptyCheck();
        oc.bufferMaxCheck(facetIDMaxSize);

        oc.setObject(channelBinding);
        oc.nullCheck();
        oc.emptyCheck();

    }

    public void setTrustedFacets(TrustedFacets trustedFacets) {
        this.trustedFacets = trustedFacets;
    }

    public TrustedFacets getTrustedFacets() {
        return this.trustedFacets;
    }

}
