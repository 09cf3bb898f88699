/*
 * Converts the deregister response between a Short status code and its TLV bytes. parse checks the
 * outer tag, checks that the outer length matches the array size, then reads one status-code
 * element whose length must be 2. encode always builds a fixed 10-byte buffer from a non-null
 * statusCode. Both methods turn index errors into AuthException.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.util.TLVHelper;

/**
 * Authenticator 등록 취소 응답 - Deregister Cmd에 대한 응답으로 Authenticator는 Dereigster Cmd Response 응답 메시지를 생성한다.
 * 
 * DeregisterCmdResp 구조
 *     [Tag(Tag_UAFV1_Deregister_Cmd_Response)] 0x3604
 *     [Length]
 *     < 응답 데이터 >
 *     [Tag(Tag_Status_Code)] 0x2808
 *     [Length]
 *     [Status Code]
 *     
 * 동작 : 등록 취소 응답(Deregister, Authenticator 응답)
 */
public class DeregisterCmdResp
{
	private static final String logTag = DeregisterCmdResp.class.getSimpleName();
	
	/**
	 * statusCode 값을 가져오는 getter
	 */
	public final Short getStatusCode()
	{
		return statusCode;
	}
	
	/**
	 * statusCode 값을 설정하는 setter
	 */
	public final void setStatusCode(Short statusCode)
	{
		// A null status code is accepted here but makes encode throw.
		this.statusCode = statusCode;
	}
	
	/**
	 * 디코딩 함수 - 바이트열을 읽어서 각각의 필드에 값을 할당하는 방식
	 */
	public static DeregisterCmdResp parse(byte[] deregisterCmdRespTLV) throws AuthException
	{
		try
		{
			// Cursor into the response, advanced only past the 4-byte outer header.
			int offset = 0;
			DeregisterCmdResp deregisterCmdResp = new DeregisterCmdResp();
			// Rejects null before any read, so it is not reported as an out-of-range access.
			if(deregisterCmdRespTLV == null)
			{
				FAuthLog.error(logTag, "\ub514\ucf54\ub529\ud560 TLV\uac00 null\uc784");
				throw new AuthException();
			}
			
			// 첫번째 태그 확인 (Tag_UAFV1_Deregister_Cmd_Response)
			short tag = TLVHelper.getTag(deregisterCmdRespTLV, offset);
			if(tag != Tags.Tag_UAFV1_Deregister_Cmd_Response)
			{
				FAuthLog.error(logTag, "\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Deregister_Cmd_Response\uac00 \uc544\ub2d8");
				throw new AuthException("\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Deregister_Cmd_Response\uac00 \uc544\ub2d8");
			}
			
			short tlvLength = TLVHelper.getLength(deregisterCmdRespTLV, offset + 2);
			// The outer length covers only the body. For a well-formed response, the length field
			// is 6 and the array is 10 bytes.
			if(tlvLength + 4 != deregisterCmdRespTLV.length)
			{
				FAuthLog.error(logTag, "TLV\uc758 \uae38\uc774 \ud544\ub4dc \uac12\uc774 \uc798 \ubabb\ub428");
				throw new AuthException("TLV\uc758 \uae38\uc774 \ud544\ub4dc \uac12\uc774 \uc798 \ubabb\ub428");
			}
			
			offset += 4;
			
			// statusCode 값 확인 (Tag_Status_Code)
			tag = TLVHelper.getTag(deregisterCmdRespTLV, offset);
			if(tag != Tags.Tag_Status_Code)
			{
				FAuthLog.error(logTag, "TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc\uac00 \uc5c6\uc74c");
				throw new AuthException("TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc\uac00 \uc5c6\uc74c");
			}
			
			short statusCodeLength = TLVHelper.getLength(deregisterCmdRespTLV, offset+2);
			// A status code is always two bytes, so any other length is rejected before the value
			// is read.
			if(statusCodeLength != 2)
			{
				FAuthLog.error(logTag, "TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc \uae38\uc774\uac00 2\uac00 \uc544\ub2d8");
				throw new AuthException("TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc \uae38\uc774\uac00 2\uac00 \uc544\ub2d8");
			}
			
			// Reads the two value bytes right after the status element's 4-byte header, at array
			// positions 8 and 9 in a 10-byte response.
			Short statusCode = TLVHelper.getShortValue(deregisterCmdRespTLV, offset+4);
			deregisterCmdResp.setStatusCode(statusCode);
			
			return deregisterCmdResp;
		}
		catch(IndexOutOfBoundsException ex)
		{
			// Reads outside a short array surface as AuthException.
			FAuthLog.error(logTag, "\ub514\ucf54\ub529 TLV \uc601\uc5ed \ubc16\uc758 \ub370\uc774\ud0c0\uc5d0 \uc811\uadfc\ud568");
			throw new AuthException("\ub514\ucf54\ub529 TLV \uc601\uc5ed \ubc16\uc758 \ub370\uc774\ud0c0\uc5d0 \uc811\uadfc\ud568");
		}
	}
	
	/**
	 * 인코딩 함수 - 결과를 버퍼에 설정하고 버퍼값 반환
	 */
	public final byte[] encode() throws AuthException
	{
		try 
		{
			int offset = 0;
			// Checked before allocation, since the value is unboxed when written.
			if (this.statusCode == null)
			{
				FAuthLog.error(logTag, "statusCode\uac00 null\uc784");
				throw new AuthException("statusCode\uac00 null\uc784");
			}
			// 4-byte outer header plus 4-byte status header plus 2-byte value gives 10 bytes.
			int bufferLen = 4 + 4 + 2;
			byte[] deregisterCmdRespTLV = new byte[bufferLen];
			
			// Tag_UAFV1_Deregister_Cmd_Response
			TLVHelper.setTag(Tags.Tag_UAFV1_Deregister_Cmd_Response, deregisterCmdRespTLV, offset);
			// 6 is the status element's size: a 4-byte header plus 2 value bytes.
			TLVHelper.setLength((short)6, deregisterCmdRespTLV, offset+2);
			offset+=4;
			
			// Tag_Status_Code
			TLVHelper.setTag(Tags.Tag_Status_Code, deregisterCmdRespTLV, offset);
			TLVHelper.setLength((short) 2, deregisterCmdRespTLV, offset+2);
			// The value fills the last two bytes, so offset is not advanced after this write.
			TLVHelper.setShortValue(statusCode, deregisterCmdRespTLV, offset+4);
			
			return deregisterCmdRespTLV;
		} 
		catch (IndexOutOfBoundsException ex) 
		{
			FAuthLog.error(logTag, "\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
			throw new AuthException("\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
		}
	}

	/**
	 * A null statusCode prints as "null".
	 */
	@Override
	public String toString()
	{
		return "DeregisterCmdResp ["
				+ "statusCode=" + statusCode
				+ "]";
	}
	
	/** 상태 코드 */
	private Short statusCode;
}
