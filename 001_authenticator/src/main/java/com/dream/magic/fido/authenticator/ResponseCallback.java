/*
 * Receives the response body of an attestation fetch, or null when the fetch failed.
 */
package com.dream.magic.fido.authenticator;

public interface ResponseCallback {
	public void onResponse(final String response);
}
