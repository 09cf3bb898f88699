/*
 * Callbacks that a caller implements to receive typed payloads or plain text messages, and then a
 * final result paired with a boolean flag.
 */
package com.dream.magic.fido.rpsdk.util;

import com.dream.magic.fido.rpsdk.client.FidoResult;
import com.dream.magic.fido.uaf.application.Token;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificateInfo;

import java.util.ArrayList;

public interface FidoCallback {
	void onTokens(Token[] tokens);
	void onByteList(ArrayList<byte[]> argument);
	void onCertificates(KCertificateInfo[] certificate);
	void onBytes(byte[] bytes);
	void onMessage(String message);
	void onComplete(boolean isReg, FidoResult response);
}
