// Stand-in for the maker's secure keypad (com.dreamsecurity.magicvkeypad), written from its
// caller in 005 (KeypadClickHandler, VKeypadWrapper).
package com.dreamsecurity.magicvkeypad;

public interface MagicVKeypadOnClickInterface {
	void onMagicVKeypadClick(MagicVKeypadResult result);
}
