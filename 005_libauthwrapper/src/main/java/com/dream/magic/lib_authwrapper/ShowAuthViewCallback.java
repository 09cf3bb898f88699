/*
 * Notified when the authenticator view is shown, either immediately or after a delay.
 */
package com.dream.magic.lib_authwrapper;

public interface ShowAuthViewCallback
{
	public void onShowAuthenticatorView();
}
