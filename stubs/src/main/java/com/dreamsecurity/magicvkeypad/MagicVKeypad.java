// Stand-in for the maker's secure keypad (com.dreamsecurity.magicvkeypad.MagicVKeypad), written
// from its caller in 005 (VKeypadWrapper). The keypad is licensed by a key that this stand-in
// cannot check, so initializeMagicVKeypad refuses every licence key, and an uninitialised keypad
// opens nothing and decrypts nothing.
package com.dreamsecurity.magicvkeypad;

import android.content.Context;
import android.content.res.Configuration;

public class MagicVKeypad {

	public void initializeMagicVKeypad(Context context, String licenseKey) throws Exception {
		throw new Exception("MagicVKeypad: licence key refused");
	}

	public void setScreenshot(boolean enable) {}

	public void setHalfModeToolbarHidden(boolean hidden) {}

	public void setMasking(int masking) {}

	public void setFullMode(boolean fullMode) {}

	public void setTitleText(String title) {}

	public void setFieldName(String fieldName) {}

	public void startCharKeypad(MagicVKeypadOnClickInterface listener) {}

	public void closeKeypad() {}

	public boolean isKeyboardOpen() {
		return false;
	}

	public byte[] getDecryptData(byte[] data) throws Exception {
		throw new Exception("MagicVKeypad: not initialised");
	}

	public void configurationChanged(Configuration newConfig) {}

	public void finalizeMagicVKeypad() {}
}
