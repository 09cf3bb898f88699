package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.util.TLVHelper;

/**
 * Get Info Cmd
 * - 인증자 정보를 요청하기 위한 명령
 * - 추가 데이터는 없음
 * 
 * GetInfo Request 구조
 *     [Tag(Tag_UAFV1_GetInfo_Cmd)] 0x3401
 *     [Length(0)]
 * 
 */
public class GetInfoCmd
{
	private static final String logTag = GetInfoCmd.class.getSimpleName();
	
	/**
	 * GetInfo Request 구성
	 */
	public static byte[] buildRequest() throws AuthException
	{
		// The request is only a tag and a length with no value, so 4 bytes hold the whole message.
		final int TAG_SIZE = 4;
		
		byte[] getInfo = new byte[TAG_SIZE];
		// Tag_UAFV1_GetInfo_Cmd
		TLVHelper.setTag(Tags.Tag_UAFV1_GetInfo_Cmd, getInfo, 0);
		// Length 0
		TLVHelper.setLength((short)0, getInfo, 2);
		return getInfo;
	}
	
	/**
	 * GetInfo Request 검증
	 * - 전달받거나 생성한 GetInfo Request가 정상적인 형식인지 확인하기 위한 메소드
	 * - TLV 사이즈, 태그, 길이 필드
	 */
	public static boolean isValid(byte[] getInfoTLV) throws AuthException
	{
		// The size is checked before the try, which keeps the 4-byte tag and length reads within
		// the array.
		if(getInfoTLV.length != 4)
		{
			FAuthLog.error(logTag, "TLV \uae38\uc774\uac00 4\uac00 \uc544\ub2d8");
			throw new AuthException("TLV \uae38\uc774\uac00 4\uac00 \uc544\ub2d8");
		}
		
		try {
			int offset = 0;
			// 첫번째 태그 확인 (Tag_UAFV1_GetInfo_Cmd)
			short tag = TLVHelper.getTag(getInfoTLV, offset);
			if(tag != Tags.Tag_UAFV1_GetInfo_Cmd)
			{
				FAuthLog.error(logTag, "\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 GetInfo_Cmd\uac00 \uc544\ub2d8");
				throw new AuthException("\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 GetInfo_Cmd\uac00 \uc544\ub2d8");
			}
			
			// 길이 필드 확인
			short len = TLVHelper.getLength(getInfoTLV, offset+2);
			if(len != 0)
			{
				FAuthLog.error(logTag, "TLV \uae38\uc774 \ud544\ub4dc \uac12\uc774 0\uc774 \uc544\ub2d8");
				throw new AuthException("TLV \uae38\uc774 \ud544\ub4dc \uac12\uc774 0\uc774 \uc544\ub2d8");
			}
			
			// The method only returns true. Any invalid input is reported by throwing instead.
			return true;
		} 
		catch (AuthException ex) 
		{
			// Each failure is logged a second time at this level, and the same exception is
			// rethrown unchanged.
			FAuthLog.error(logTag, "GetInfo_Cmd TLV \uac80\uc99d \uc2dc \uc5d0\ub7ec\uac00 \ubc1c\uc0dd\ud568");
			throw ex;
		}
	}
}
