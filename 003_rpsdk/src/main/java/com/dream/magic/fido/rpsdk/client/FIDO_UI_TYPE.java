/*
 * Passcode screen type codes; the fields are static but not final.
 */
package com.dream.magic.fido.rpsdk.client;

public class FIDO_UI_TYPE{
	public static int FIDO_PASSCODE_NORMAL	= 16;
	public static int FIDO_PASSCODE_PIN4	= 32;
	public static int FIDO_PASSCODE_PIN6	= 64;
}
