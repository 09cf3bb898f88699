package com.dream.magic.fido.authenticator.common.asm.command;

/**
 * Response to OpenSettings, adding no members to ASMResponse.
 */
public class OpenSettingsResponse extends ASMResponse {
}
