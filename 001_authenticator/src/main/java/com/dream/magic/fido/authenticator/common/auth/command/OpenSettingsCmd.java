/*
 * Encodes and decodes the command that asks an authenticator to open its settings, a fixed 9-byte
 * TLV: a four-byte command header whose length field is 5, then an authenticator index record of a
 * two-byte tag, a two-byte length of 1 and the one index byte. decode checks each header in order
 * and fills a new instance. encode requires setAuthenticatorIndex to have been called, since
 * validate rejects a null index.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.util.TLVHelper;

public class OpenSettingsCmd
{
  private static final String logTag = OpenSettingsCmd.class.getSimpleName();

  /**
   * The single byte naming which authenticator's settings to open; null until set or decoded.
   */
  private Byte  authenticatorIndex;

  public static OpenSettingsCmd decode(byte[] data) throws AuthException
  {
    try {
      OpenSettingsCmd obj = new OpenSettingsCmd();
      if (null == data) {
	FAuthLog.error(logTag, "\uB514\uCF54\uB529\uD560 TLV\uAC00 null\uC784");
	throw new AuthException();
      }
      int index = 0;
      // 첫번째 태그 확인
      short tag = TLVHelper.getTag(data, index);
      if (tag != Tags.Tag_UAFV1_Open_Settings_Cmd) {
	String errMsg = "첫번째 태그가 Tag_UAFV1_Open_Settings_Cmd가 아님";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      // 길이 검사
      short length = TLVHelper.getLength(data, index + 2);
      // The length field excludes the four header bytes, so a valid command has 5 here and 9 bytes
      // in total.
      if (length + 4 != data.length) {
	String errMsg = "TLV의 길이 필드 값이 잘 못됨";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      // 다음 태그 확인
      index = index + 4;
      tag = TLVHelper.getTag(data, index);
      if (tag != Tags.Tag_Authenticator_Index) {
	String errMsg = "태그가 Tag_Authenticator_Index가 아님";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      // 인증자 인덱스
      length = TLVHelper.getTag(data, index + 2);
      if (length != 1) {
	String errMsg = "Authenticator Index 길이가 1이 아님";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      obj.authenticatorIndex = data[index + 4];
      index = index + 4 + length;
      // Rejects bytes after the index record; for example a 10-byte input whose outer length reads
      // 6 passes the earlier check but ends with index at 9 and fails here.
      if (index != data.length) {
	String errMsg = "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      return obj;
    }
    catch (IndexOutOfBoundsException e) {
      String errMsg = "디코딩 TLV 영역 밖의 데이타에 접근함";
      FAuthLog.error(logTag, errMsg);
      throw new AuthException(errMsg);
    }
  }

  /**
   * Throws when no index is set; otherwise returns the fixed encoded size of 9, which encode does
   * not use.
   */
  private short validate() throws AuthException
  {
    try {
      if (this.authenticatorIndex == null) {
	String errMsg = "authenticatorInfo가 null임";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      return 9;
    }
    catch (AuthException e) {
      throw e;
    }
  }

  public final byte[] encode() throws AuthException
  {
    try {
      this.validate();
      // The size is fixed because every field has a fixed width: 4 + 2 + 2 + 1 = 9.
      byte[] retData = new byte[9];
      int index = 0;
      // 태그
      TLVHelper.setTag(Tags.Tag_UAFV1_Open_Settings_Cmd, retData, index);
      // 길이
      TLVHelper.setLength((short) (retData.length - 4), retData, index + 2);
      index = index + 4;
      // 태그2
      TLVHelper.setTag(Tags.Tag_Authenticator_Index, retData, index);
      // 길이2
      TLVHelper.setLength((short) (1), retData, index + 2);
      // 인덱스 값
      retData[index + 4] = authenticatorIndex;
      if (9 != retData.length) {
	String errMsg = "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      return retData;
    }
    catch (IndexOutOfBoundsException e) {
      String errMsg = "인코딩 버퍼 밖의 영역에 값을 설정하려함";
      FAuthLog.error(logTag, errMsg);
      throw new AuthException(errMsg);
    }
  }

  public final void setAuthenticatorIndex(Byte authenticatorIndex)
  {
    this.authenticatorIndex = authenticatorIndex;
  }

  @Override
  public String toString()
  {
    return "OpenSettingsCmd [authenticatorIndex=" + this.authenticatorIndex + "]";
  }

}
