/*
 * Receives sendRequest outcomes on its worker thread: body with certificate and tokens, body
 * alone, or an error.
 */
package com.dream.magic.fido.rpsdk.https;

import java.util.Hashtable;

import javax.security.cert.X509Certificate;

public interface ResponseCallback {

    public void onResponseWithCertificate(String response, X509Certificate x509cert, Hashtable<String, String> additionalToken);

    public void onResponse(String response);

    public void onError(String error);

}
