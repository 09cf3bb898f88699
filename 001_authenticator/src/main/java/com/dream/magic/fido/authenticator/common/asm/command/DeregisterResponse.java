/*
 * Response to a Deregister request, adding no members to ASMResponse.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

public class DeregisterResponse extends ASMResponse {
}
