/*
 * Runnable that, when run, notifies the ShowAuthViewCallback held statically by AuthWrapper.
 */
package com.dream.magic.lib_authwrapper;

final class AuthViewDelayTask implements Runnable
{
	AuthViewDelayTask( AuthWrapper wrapper )
	{}
	
	@Override
	public final void run()
	{
		AuthWrapper.showAuthViewCallback.onShowAuthenticatorView();
	}
}
