// Stand-in for the maker's secure keypad (com.dreamsecurity.magicvkeypad), written from its
// caller in 005 (KeypadClickHandler): one keypad event.
package com.dreamsecurity.magicvkeypad;

public interface MagicVKeypadResult {
	/** 10 = OK, 11 = cancel, anything else = a normal key. */
	int getButtonType();

	String getDummyData();

	byte[] getEncryptData();
}
