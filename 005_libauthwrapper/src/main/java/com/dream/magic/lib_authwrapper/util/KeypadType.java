package com.dream.magic.lib_authwrapper.util;

/**
 * Codes passed to VKeypadViewInterface.onClickViewBtn. The three values must stay distinct.
 */
public class KeypadType {

    /**
     * <i><b>키패드에서 나오는 버튼 이벤트 종류</b></i><br>
     * <br>
     * {@link #Req_Cancel} : 키패드의 취소버튼 클릭시<br>
     * {@link #Req_Ok} : 키패드의 확인버튼 클릭시<br>
     * {@link #Req_Normal} : 일반버튼 클릭시<br>
     */

    public static final int Req_Cancel = 100;
    public static final int Req_Ok = 105;
    public static final int Req_Normal = 110;

}
