/*
 * Receives the result text or error message of a FacetRequestSender request.
 */
package com.dream.magic.fido.client;

public interface ResponseCallback{
    void onResult(String result);
    void onError(String errMsg);
};
