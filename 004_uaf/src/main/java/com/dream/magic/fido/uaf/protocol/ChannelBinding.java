/*
 * Holds the TLS channel-binding values for a connection and compares a received binding against an
 * expected one. setTLSServerCertificate fills both the certificate and serverEndPoint from raw
 * certificate bytes, while verify applies field-specific rules about which missing values are
 * tolerated.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

public class ChannelBinding implements UAFObject {
	String serverEndPoint;
	String tlsServerCertificate;
	String tlsUnique;
        String cid_pubkey;

	public String getServerEndPoint() {
		return serverEndPoint;
	}

	public void setServerEndPoint(String serverEndPoint) {
		this.serverEndPoint = serverEndPoint;
	}

	public String getTlsServerCertificate() {
		return tlsServerCertificate;
	}

	public void setTlsServerCertificate(String tlsServerCertificate) {
		this.tlsServerCertificate = tlsServerCertificate;
	}

	public String getTlsUnique() {
		return tlsUnique;
	}

	public void setTlsUnique(String tlsUnique) {
		this.tlsUnique = tlsUnique;
	}

        public String getCidPubkey() {
                return cid_pubkey;
        }

        public void setCidPubkey(String cid_pubkey) {
                this.cid_pubkey = cid_pubkey;
        }

	/**
	 * Distinct from setTlsServerCertificate, which stores text as given: this overload takes raw
	 * certificate bytes, stores them base64url-encoded and also derives serverEndPoint from them.
	 */
	public void setTLSServerCertificate(byte[] bytes) {
		
		byte [] b = null;
		
		try {
			b = CryptoHelper.hashWithSHA256(bytes);
		} catch (AuthException e) {
			// A hashing failure is only printed. b stays null, so serverEndPoint keeps its
			// previous value while the certificate is still stored below.
			e.printStackTrace();
		} 
		
		// the server end point is the SHA-256 hash of the certificate
		if (b != null) {
			this.serverEndPoint = Base64URLHelper.encodeToString(b);
		}
		
		this.tlsServerCertificate = Base64URLHelper.encodeToString(bytes);
	}
	
	public ChannelBinding() {
		
	}
	
	@Override
	public void validate() throws InvalidException {
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this); 
	}

	public void fromJSON(String json) throws InvalidException {

		ChannelBinding cb = (ChannelBinding) GJson.gson.fromJson(json, this.getClass());
		
		this.serverEndPoint = cb.getServerEndPoint(); 
		this.tlsServerCertificate = cb.getTlsServerCertificate();
		this.tlsUnique = cb.getTlsUnique();
                this.cid_pubkey = cb.getCidPubkey();
	}
	
	/**
	 * This object is the expected side, and each of its null fields is skipped. For serverEndPoint
	 * and tlsServerCertificate, a null in cb counts as a mismatch, but tlsUnique and cid_pubkey
	 * are compared only when both sides are set. For example, an expected tlsUnique "a" against a
	 * received null passes, while an expected serverEndPoint "x" against a received null fails.
	 */
	public boolean verify(ChannelBinding cb) {
		if ((this.serverEndPoint != null) && (!this.serverEndPoint.equals(cb.getServerEndPoint()))) {
			return false;
		}
		
		if ((this.tlsServerCertificate != null) && (!this.tlsServerCertificate.equals(cb.getTlsServerCertificate()))) {
			return false;
		}
		
		if ((this.tlsUnique != null) && (cb.getTlsUnique() != null) && (!this.tlsUnique.equals(cb.getTlsUnique()))) {
			return false;
		}

                if ((this.cid_pubkey != null) && (cb.getCidPubkey() != null) && (!this.cid_pubkey.equals(cb.getCidPubkey()))) {
                        return false;
                }

		return true;
	}

}
