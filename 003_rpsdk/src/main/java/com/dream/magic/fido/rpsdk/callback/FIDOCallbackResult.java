/*
 * Single-method callback that receives a request code, a success flag and a FidoResult.
 */
package com.dream.magic.fido.rpsdk.callback;

import com.dream.magic.fido.rpsdk.client.FidoResult;

public interface FIDOCallbackResult {

    void onFIDOResult(int plugin, boolean status, FidoResult result);

}
