/*
 * Receives each button click from the MagicVKeypad SDK. It copies the click result's dummy data
 * and encrypted input into the owning VKeypadWrapper's package-private fields. It then tells the
 * wrapper's view listener whether the click was a cancel, OK or normal button.
 */
package com.dream.magic.lib_authwrapper.keypadwrapper;

import com.dream.magic.lib_authwrapper.util.KeypadType;
import com.dreamsecurity.magicvkeypad.MagicVKeypadOnClickInterface;
import com.dreamsecurity.magicvkeypad.MagicVKeypadResult;

final class KeypadClickHandler implements MagicVKeypadOnClickInterface {

    /**
     * The wrapper builds this handler in its own field initializer and passes itself, so every
     * click result is written back into that one wrapper.
     */
    private VKeypadWrapper wrapper;

    KeypadClickHandler(VKeypadWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public final void onMagicVKeypadClick(MagicVKeypadResult magicVKeypadResult) {
        // Each branch stores the data before calling the listener, so a listener that calls the
        // wrapper's getters sees this click's values; any button type other than 11 or 10 is
        // reported as Req_Normal.
        if (magicVKeypadResult.getButtonType() == 11) { // BTN_CANCEL
            wrapper.dummyData = magicVKeypadResult.getDummyData();
            wrapper.encryptData = magicVKeypadResult.getEncryptData();

            wrapper.viewListener.onClickViewBtn(KeypadType.Req_Cancel);
        } else if (magicVKeypadResult.getButtonType() == 10) { // BTN_OK
            // 1. get dummy data
            wrapper.dummyData = magicVKeypadResult.getDummyData();
            // 2. get encrypted User input data
            wrapper.encryptData = magicVKeypadResult.getEncryptData();

            wrapper.viewListener.onClickViewBtn(KeypadType.Req_Ok);
        } else { //BTN_NORMAL
            wrapper.dummyData = magicVKeypadResult.getDummyData();
            wrapper.encryptData = magicVKeypadResult.getEncryptData();

            wrapper.viewListener.onClickViewBtn(KeypadType.Req_Normal);
        }
    }
}
