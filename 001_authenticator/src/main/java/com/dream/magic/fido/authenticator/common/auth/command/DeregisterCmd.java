/*
 * Converts a deregister command between its fields and a nested TLV byte array, in both
 * directions. The static parse walks the array with one running offset and checks each element's
 * tag in a fixed order: authenticator index, optional AppID, KeyID, then KH access token. It
 * rejects any array whose bytes are not exactly consumed. encode first calls computeLength, which
 * checks required fields and sizes the buffer, and then writes the same elements in the same
 * order. The two methods must agree on which fields are optional.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
 * Authenticator Deregister Cmd - Reg 시 사용했던 credential에 대한 정보를 삭제 하기 위해 FIDO Client로부터 호출된다.
 * 
 * - Authenticator는 Deregister Cmd Response 응답으로 상태코드를 FIDO Client로 전달한다.
 * 
 * DeregisterCmd 구조
 *     [Tag(Tag_UAFV1_Deregister_Cmd)] 0x3404
 *     [Length]
 *     < 추가 데이터 >
 *     [Tag(Tag_Authenticator_Index)] 0x280D
 *     [Length]
 *     [Authenticator Index]
 *     [Tag(AppID)] 0x2804
 *     [Length]
 *     [AppID]
 *     [Tag(Tag_KeyID)] 0x2E09
 *     [Length]
 *     [KeyID]
 *     [Tag(Tag_KH_Access_Token)] 0x2805
 *     [Length]
 *     [KH_Access_Token]
 *     
 * 동작 : 등록 취소(Deregister, FIDO Client 호출)
 */
public class DeregisterCmd
{
	/**
	 * Tag passed to every FAuthLog.error call in this class.
	 */
	private static final String logTag = DeregisterCmd.class.getSimpleName();
	
	/**
	 * authenticatorIndex 값을 가져오는 getter
	 */
	public final Byte getAuthenticatorIndex()
	{
		return authenticatorIndex;
	}
	
	/**
	 * authenticatorIndex 값을 설정하는 setter
	 */
	public final void setAuthenticatorIndex(Byte authenticatorIndex)
	{
		// A boxed Byte, so null means unset, and computeLength rejects null before encode writes
		// anything.
		this.authenticatorIndex = authenticatorIndex;
	}

	/**
	 * keyId 값을 가져오는 getter
	 */
	public final byte[] getKeyId()
	{
		return keyId;
	}
	
	/**
	 * keyId 값을 설정하는 setter
	 */
	public final void setKeyId(byte[] keyId)
	{
		// The reference is stored as given, so later changes to the caller's array show up in
		// encode and toString.
		this.keyId = keyId;
	}
	
	/**
	 * kHAccessToken 값을 가져오는 getter
	 */
	public final byte[] getKHAccessToken()
	{
		return kHAccessToken;
	}
	
	/**
	 * kHAccessToken 값을 설정하는 setter
	 */
	public final void setKHAccessToken(byte[] kHAccessToken)
	{
		this.kHAccessToken = kHAccessToken;
	}
	
	/**
	 * setAppId
	 */
	public final void setAppId(byte[] appId)
	{
		// AppID is the only optional field, and leaving it null makes encode omit the AppID
		// element entirely.
		this.appId = appId;
	}
	
	/**
	 * 디코딩 함수 - 바이트열을 읽어서 각각의 필드에 값을 할당하는 방식
	 */
	public static DeregisterCmd parse(byte[] deregisterCmdTLV) throws AuthException
	{
		try
		{
			// A single cursor shared by every element read below, and each element advances it by
			// its 4-byte header plus its value length.
			int offset = 0;
			DeregisterCmd deregisterCmd = new DeregisterCmd();
			// Rejects null before any index access, so this case never reaches the
			// IndexOutOfBoundsException handler.
			if(deregisterCmdTLV == null)
			{
				FAuthLog.error(logTag, "\ub514\ucf54\ub529\ud560 TLV\uac00 null\uc784");
				throw new AuthException();
			}
			
			// 첫번째 태그 확인 (Tag_UAFV1_Deregister_Cmd)
			short tag = TLVHelper.getTag(deregisterCmdTLV, offset);
			if(tag != Tags.Tag_UAFV1_Deregister_Cmd)
			{
				FAuthLog.error(logTag, "\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Deregister_Cmd\uac00 \uc544\ub2d8");
				throw new AuthException("\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Deregister_Cmd\uac00 \uc544\ub2d8");
			}
			
			// The outer length counts only the body and not the 2-byte tag and 2-byte length. For
			// example, a 20-byte body must arrive in a 24-byte array.
			short tlvLength = TLVHelper.getLength(deregisterCmdTLV, offset + 2);
			if(tlvLength + 4 != deregisterCmdTLV.length)
			{
				FAuthLog.error(logTag, "TLV\uc758 \uae38\uc774 \ud544\ub4dc \uac12\uc774 \uc798 \ubabb\ub428");
				throw new AuthException("TLV\uc758 \uae38\uc774 \ud544\ub4dc \uac12\uc774 \uc798 \ubabb\ub428");
			}
			
			// Skips the outer header, so the first inner element starts at byte 4.
			offset += 4;
			
			// authenticatorIndex 값 확인 (Tag_Authenticator_Index)
			tag = TLVHelper.getTag(deregisterCmdTLV, offset);
			if(tag != Tags.Tag_Authenticator_Index)
			{
				FAuthLog.error(logTag, "\ud0dc\uadf8\uac00 Tag_Authenticator_Index\uac00 \uc544\ub2d8");
				throw new AuthException("\ud0dc\uadf8\uac00 Tag_Authenticator_Index\uac00 \uc544\ub2d8");
			}
			
			// The index element's length field sits at offset+2 and must be exactly 1, because
			// only one byte is read as the index.
			short authenticatorIndexLength = TLVHelper.getTag(deregisterCmdTLV, offset+2);
			if(authenticatorIndexLength != 1)
			{
				FAuthLog.error(logTag, "Authenticator Index \uae38\uc774\uac00 1\uc774 \uc544\ub2d8");
				throw new AuthException("Authenticator Index \uae38\uc774\uac00 1\uc774 \uc544\ub2d8");
			}
			
			// The single index byte follows its 4-byte header and is boxed into Byte for the
			// setter.
			Byte authenticatorIndex = deregisterCmdTLV[offset + 4];
			deregisterCmd.setAuthenticatorIndex(authenticatorIndex);
			// Moves past the 4-byte header plus the 1-byte value, so offset grows by 5.
			offset += 4 + authenticatorIndexLength;
			
			// AppID
			// 데이터 존재 시 태그와 길이를 읽고 offset 이동하지만
			// 존재하지 않는 경우 적용하지 않기 위해 임시 변수에 태그값만 저장
			short tagTemp = TLVHelper.getTag(deregisterCmdTLV, offset);
			if(tagTemp == Tags.Tag_AppId)
			{
				short appIdLength = TLVHelper.getTag(deregisterCmdTLV, offset+2);
				byte[] appId = TLVHelper.getValue(deregisterCmdTLV, offset+4, appIdLength);
				deregisterCmd.setAppId(appId);
				offset += 4+appIdLength;
				// Reads the tag after AppID at the new offset, so the KeyID check below tests the
				// element that follows AppID.
				tag = TLVHelper.getTag(deregisterCmdTLV, offset);
			}
			else
			{
				// Without AppID, the tag already read is the candidate KeyID tag, and appId stays
				// null.
				tag = tagTemp;
			}
			
			// keyID 값 확인 (Tag_KeyID)
			if(tag != Registry.Tag_KeyId)
			{
				FAuthLog.error(logTag, "\ud0dc\uadf8\uac00 Tag_KeyId\uac00 \uc544\ub2d8");
				throw new AuthException("\ud0dc\uadf8\uac00 Tag_KeyId\uac00 \uc544\ub2d8");
			}
			
			// The KeyID length field at offset+2 has no range check here, so any length is copied
			// as long as the reads stay inside the array.
			short keyIdLength = TLVHelper.getTag(deregisterCmdTLV, offset+2);
			byte[] keyId = TLVHelper.getValue(deregisterCmdTLV, offset+4, keyIdLength);
			deregisterCmd.setKeyId(keyId);
			
			offset += 4 + keyIdLength;
			
			// KHAccessToken 값 확인 (Tag_KH_Access_Token)
			tag = TLVHelper.getTag(deregisterCmdTLV, offset);
			// This rejection throws without logging, unlike
			// the other tag checks.
			if(tag != Tags.Tag_KeyHandle_Access_Token)
			{
				throw new AuthException();
			}
			
			// The token length is handled the same way as the KeyID length, and a length past the
			// end of the array lands in the catch below.
			short khAccessTokenLength = TLVHelper.getTag(deregisterCmdTLV, offset+2);
			byte[] khAccessToken = TLVHelper.getValue(deregisterCmdTLV, offset+4, khAccessTokenLength);
			deregisterCmd.setKHAccessToken(khAccessToken);
			offset += 4 + khAccessTokenLength;
			
			// Every byte must be consumed by the known elements, so trailing data or a body longer
			// than these elements is rejected.
			if(offset != deregisterCmdTLV.length)
			{
				FAuthLog.error(logTag, "\ub514\ucf54\ub529 \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ub41c \uc694\uc18c\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
				throw new AuthException("\ub514\ucf54\ub529 \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ub41c \uc694\uc18c\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
			}
			
			return deregisterCmd;
		}
		catch(IndexOutOfBoundsException ex)
		{
			// Turns index errors raised while reading into AuthException, so callers handle a
			// single failure type for malformed input.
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
			// Validation happens here, so a missing required field fails before any buffer is
			// allocated.
			short totalTLVLength = computeLength();
			byte[] deregisterCmdTLV = new byte[totalTLVLength];
			
			// Tag_UAFV1_Deregister_Cmd
			TLVHelper.setTag(Tags.Tag_UAFV1_Deregister_Cmd, deregisterCmdTLV, offset);
			// The outer length excludes its own 4-byte header, which matches the check in parse.
			TLVHelper.setLength((short) (totalTLVLength - 4), deregisterCmdTLV, offset + 2);
			offset += 4;
			
			// authenticatorIndex (Tag_Authenticator_Index)
			TLVHelper.setTag(Tags.Tag_Authenticator_Index, deregisterCmdTLV, offset);
			TLVHelper.setLength((short)1, deregisterCmdTLV, offset + 2);
			// Unboxing is safe here because computeLength has already rejected a null index.
			deregisterCmdTLV[offset + 4] = this.authenticatorIndex;
			offset += 4 + 1; // TLV header size + 1
			
			// 추가 데이터가 있을 경우 (AppID)
			if(this.appId != null)
			{
				// This branch must mirror the appId branch in computeLength, or the final size
				// check fails.
				TLVHelper.setTag(Tags.Tag_AppId, deregisterCmdTLV, offset);
				TLVHelper.setLength((short) appId.length, deregisterCmdTLV, offset + 2);
				TLVHelper.setValue(appId, deregisterCmdTLV, offset + 4);
				offset += 4 + appId.length;
			}
			
			// Tag_KeyID
			TLVHelper.setTag(Registry.Tag_KeyId, deregisterCmdTLV, offset);
			TLVHelper.setLength((short)keyId.length, deregisterCmdTLV, offset + 2);
			TLVHelper.setValue(keyId, deregisterCmdTLV, offset + 4);
			offset += 4 + keyId.length;
			
			// Tag_KH_Access_Token
			TLVHelper.setTag(Tags.Tag_KeyHandle_Access_Token, deregisterCmdTLV, offset);
			TLVHelper.setLength((short)kHAccessToken.length, deregisterCmdTLV, offset + 2);
			TLVHelper.setValue(kHAccessToken, deregisterCmdTLV, offset + 4);
			offset += 4 + kHAccessToken.length;
			
			// Catches any drift between the sizes counted in computeLength and the bytes actually
			// written here.
			if (offset != deregisterCmdTLV.length)
			{
				FAuthLog.error(logTag, "\uc778\ucf54\ub529\ub41c TLV \ud06c\uae30\uc640 \uc778\ucf54\ub529\ub41c \uc694\uc18c\ub4e4\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
				throw new AuthException("\uc778\ucf54\ub529\ub41c TLV \ud06c\uae30\uc640 \uc778\ucf54\ub529\ub41c \uc694\uc18c\ub4e4\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
			}
			return deregisterCmdTLV;
		}
		catch (IndexOutOfBoundsException ex)
		{
			// Writing past the buffer is reported as AuthException instead of leaking an index
			// error.
			FAuthLog.error(logTag, "\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
			throw new AuthException("\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
		}
	}
	
	/**
	 * 인코딩에 필요한 버퍼 크기를 계산하여 반환
	 */
	private short computeLength() throws AuthException
	{
		// authenticatorIndex, keyId and kHAccessToken are required, while appId may be null.
		if (authenticatorIndex == null)
		{
			FAuthLog.error(logTag, "authenticatorInfo\uac00 null\uc784");
			throw new AuthException("authenticatorInfo\uac00 null\uc784");
		}
		if (keyId == null)
		{
			FAuthLog.error(logTag, "keyId\uac00 null\uc784");
			throw new AuthException("keyId\uac00 null\uc784");
		}
		if (kHAccessToken == null)
		{
			FAuthLog.error(logTag, "kHAccessToken\uc774 null\uc784");
			throw new AuthException("kHAccessToken\uc774 null\uc784");
		}

		// Tag(Tag_UAFV1_Deregister_Cmd) + Length + authenticatorIndex Header + authenticatorIndex
		short totalSize = 4+5;
		// 추가 데이터
		if(this.appId != null)
		{
			// Each present element costs a 4-byte header plus its value bytes.
			totalSize += (4+appId.length);
		}
		// Tag(Tag_KeyID) + Length + keyId
		totalSize += (4+keyId.length);
		// Tag(Tag_KH_Access_Token) + Length + kHAccessToken
		totalSize += (4+kHAccessToken.length);
		
		// Start is 4 for the outer header plus 5 for the index element. For example, with no
		// AppID, a 32-byte keyId and a 32-byte token, the total is 9+36+36=81 bytes.
		return totalSize;
	}
	
	/**
	 * Prints the byte arrays element by element with Arrays.toString, which writes "null" for an
	 * unset array.
	 */
	@Override
	public String toString()
	{
		return "DeregisterCmd ["
				+ "authenticatorIndex=" + authenticatorIndex 
				+ ", appId=" + Arrays.toString(appId)
				+ ", keyId=" + Arrays.toString(keyId)
				+ ", kHAccessToken=" + Arrays.toString(kHAccessToken)
				+ "]";
	}
	
	/** 인증자 인덱스 */
	private Byte authenticatorIndex;
	/**
	 * Optional AppID value, and null means the AppID element is absent in both parse and encode.
	 */
	private byte[] appId;
	/** keyId */
	private byte[] keyId;
	/** kHAccessToken */
	private byte[] kHAccessToken;
}
