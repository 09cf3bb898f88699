package com.dream.magic.fido.uaf.util;

/**
 * 프로그램에서 강제 취소 변수만 관리한다.
 */
public class ForcedFlag 
{
	// 강제 취소 상태
	private static boolean		FORCED_CANCEL_STATE					= false;
	
	public static void 			setForcedCancel() 		{ FORCED_CANCEL_STATE = true; }
	public static void 			endFrocedCancel() 		{ FORCED_CANCEL_STATE = false; }
	public static boolean		getStateCancel() 		{ return FORCED_CANCEL_STATE; }
}
