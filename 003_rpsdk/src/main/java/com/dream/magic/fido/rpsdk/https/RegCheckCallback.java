/*
 * Receives a registration check's FidoResult on HttpHelper's worker thread.
 */
package com.dream.magic.fido.rpsdk.https;

import com.dream.magic.fido.rpsdk.client.FidoResult;

public interface RegCheckCallback {

    public void onResult(FidoResult result);

}
