package com.dream.magic.lib_authwrapper.keypadwrapper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.WindowManager;

import com.dream.magic.lib_authwrapper.util.AuthUtill;
import com.dreamsecurity.magicvkeypad.MagicVKeypad;
import com.dreamsecurity.magicvkeypad.MagicVKeypadOnClickInterface;

public class VKeypadWrapper {

	private Context context = null;
	private boolean fullMode = false;
	/**
	 * Stays -1 until initVKeypad runs. Until then every switch below falls to default and does
	 * nothing.
	 */
	private int mode = -1;
	/**
	 * Package-private, like dummyData and encryptData, so KeypadClickHandler can write them. Must
	 * be non-null before the first key event, or the handler throws NullPointerException.
	 */
	VKeypadViewInterface viewListener = null;

	// variable for magic vkeypad
	private MagicVKeypad magicKeypad = null;

	// 더미데이터
	String dummyData = null;

	// 암호화 데이터
	byte[] encryptData = null;

	// 클릭리스너
	private MagicVKeypadOnClickInterface clickListener = new KeypadClickHandler(this);

	public VKeypadWrapper(Context context, boolean fullMode, VKeypadViewInterface viewListener) {
		this.context = context;
		this.fullMode = fullMode;
		this.viewListener = viewListener;
	}

	/**
	 * license key를 이용하여 SDK를 초기화 한다.<br>
	 *
	 * @param licenseKey
	 *            라이센스 키
	 * @exception Exception
	 *                SDK 초기화 중 에러 일 때
	 */
	public void initVKeypad(String licenseKey) throws Exception {
		// Mode is set before the SDK is created. If initializeMagicVKeypad throws, mode is already
		// STATE_REG and magicKeypad is already constructed.
		mode = AuthUtill.STATE_REG;
		switch (mode) {
			case AuthUtill.STATE_REG: {
				magicKeypad = new MagicVKeypad();
				magicKeypad.initializeMagicVKeypad(context, licenseKey);
			}
				break;

			default: break;
		}
	}

	/**
	 * <br>
	 * 보안 키패드를 오픈한다. fullMode이면 완전 보안 키패드, 아니면 하프 모드로 연다.
	 */
	public void openKeypad(int aviasLicStatus) {

		switch (mode) {
			case AuthUtill.STATE_REG: {
				magicKeypad.setScreenshot(false);
				magicKeypad.setHalfModeToolbarHidden(true);
				magicKeypad.setMasking(2);

				if (fullMode) {
					magicKeypad.setFullMode(true); // 완전 보안키패드 사용 시 true.
					magicKeypad.setTitleText(" ");
				} else {
					magicKeypad.setFullMode(false);
					magicKeypad.setFieldName("insertPasscode");
				}
				magicKeypad.startCharKeypad(clickListener);
			}
				break;

			default: break;
		}


	}

	/**
	 * 보안 키패드를 설정하고 있을 때 보안 키패드를 close 한다.<br>
	 */
	public void closeKeypad() {

		switch (mode) {
		case AuthUtill.STATE_REG: {
			// Only half mode is closed here; in full mode this does nothing. In half mode the
			// context must be an Activity, or the cast below throws ClassCastException.
			if (!fullMode) {
				magicKeypad.closeKeypad();

				// Screen Shot 금지 해제
				if (Build.VERSION.SDK_INT >= 11) {
					((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
				}
			}
		}
			break;
		default: break;
		}
	}

	/**
	 * <br>
	 * 키패드가 호출 되어 있을 때 true 반환
	 *
	 * @return
	 */
	public boolean isKeypadOpen() {
		boolean result = false;

		switch (mode) {
		case AuthUtill.STATE_REG: {
			// In full mode this always returns false.
			if (!fullMode) {
				result = magicKeypad.isKeyboardOpen();
			}
		}
			break;

		default: break;
		}
		return result;
	}

	/**
	 * <br>
	 * 더미데이터 반환
	 *
	 * @return
	 */
	public String getDummyData() {
		// Returns the value stored by the last key event. It is null before the first event and
		// before initVKeypad.
		String result = null;
		switch (mode) {
		case AuthUtill.STATE_REG: {
			if (fullMode) {
				result = dummyData;
			} else {
				result = dummyData;
			}
		}
			break;
		default: break;
		}

		return result;
	}

	/**
	 * <br>
	 * 암호화 데이터 반환
	 *
	 * @return
	 */
	public byte[] getEncryptData() {
		// Returns the value stored by the last key event. It is null before the first event and
		// before initVKeypad.
		byte[] result = null;

		switch (mode) {
		case AuthUtill.STATE_REG: {
			if (fullMode) {
				result = encryptData;
			} else {
				result = encryptData;
			}
		}
			break;
		default: break;
		}
		return result;

	}

	/**
	 * 
	 * 키패드 내부에서 입력된 값을 복호화<br>
	 * 
	 * @param data
	 * @return decrypt data
	 * @throws Exception
	 *             key 또는 input 문자열이 정상이 아닐 경우
	 */
	public byte[] getDecryptData(byte[] data) throws Exception {
		// magicKeypad is used before the mode check, so initVKeypad must have been called first.
		byte[] result = magicKeypad.getDecryptData(data);

		switch (mode) {
		case AuthUtill.STATE_REG: {
			if (fullMode) {
				result = magicKeypad.getDecryptData(data);
			} else {
				result = magicKeypad.getDecryptData(data);
			}
		}
			break;
		default: break;
		}
		return result;
	}
	
	/**
	 * 
	 * 기기의 화면 전환에 따라 호출된 Activity 나 Dialog의
	 * onConfigurationChanged 에서 호출하여 키패드에 설정 변경을 전달한다<br>
	 * 
	 * used to deal with layout when device is turned<br>
	 * 
	 * @param newConfig
	 * @see {@link Configuration}
	 */
	public void setConfigurationScreen(Configuration newConfig) {
		switch (mode) {
		case AuthUtill.STATE_REG: {
			// Guarded because configuration changes can arrive before the keypad is created.
			if(null != magicKeypad) {
				magicKeypad.configurationChanged(newConfig);
			}
		}
			break;
		default: break;
		}
	}

	/**
	 * VKeypad close<br>
	 */
	public void finalVKeypad() {
		switch (mode) {
		case AuthUtill.STATE_REG: {
			magicKeypad.finalizeMagicVKeypad();
		}
			break;
		default: break;
		}
	}
}
