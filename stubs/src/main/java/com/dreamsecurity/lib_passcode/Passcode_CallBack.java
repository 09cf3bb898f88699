// Stand-in for the maker's passcode library callback (com.dreamsecurity.lib_passcode), written
// from its callers in 005 (PasscodeResultHandler, AuthWrapper).
package com.dreamsecurity.lib_passcode;

public interface Passcode_CallBack {
	void onResultRegisterPassCode(boolean result, String error);

	void onResultVerifyPassCode(boolean result, String error);
}
