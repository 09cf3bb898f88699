package com.dream.magic.lib_authwrapper.keypadwrapper;

/**
 * Receives KeypadType codes. The handler stores dummy and encrypted data before each call, so both
 * getters return the current event's values.
 */
public interface VKeypadViewInterface {

	/**
	 * 보안키패드 사용시 키패드에서의 버튼클릭 이벤트 callback용 인터페이스 <br>
	 * <br>
	 * <b>파라미터</b><br>
	 * <b>- KeypadType.Req_Cancel</b> : 내부 취소버튼 클릭<br>
	 * <b>- KeypadType.Req_Ok</b> : 내부 확인버튼 클릭<br>
	 * <b>- KeypadType.Req_Normal</b> : 일반 버튼 클릭<br>
	 * <br>
	 * <i><b>입력 데이터는 어떻게 얻는가?</b></i><br>
	 * 더미데이터는 {@link VKeypadWrapper#getDummyData()}, 암호화 데이터는 {@link VKeypadWrapper#getEncryptData()}를 사용한다.
	 *
	 * @param type 버튼 이벤트 종류
	 */
	void onClickViewBtn(int type);
}
