/*
 * Encodes and decodes the reply to the open-settings command, a fixed 10-byte TLV made of a
 * four-byte response header whose length field is 6 and a status code record with a two-byte tag,
 * a two-byte length of 2 and a two-byte value. decode verifies the header tag, the outer length
 * against the array size, and the status record's tag and length, then stores the status. encode
 * requires a status set through setStatusCode and writes the same layout.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.util.TLVHelper;

public class OpenSettingsCmdResp
{
  private static final String logTag = OpenSettingsCmdResp.class.getSimpleName();

  /**
   * Result of the open-settings command as a two-byte value; null until set or decoded, and encode
   * refuses to run while it is null.
   */
  private Short statusCode;

  public static OpenSettingsCmdResp decode(byte[] data) throws AuthException
  {
    try {
      OpenSettingsCmdResp obj = new OpenSettingsCmdResp();
      if (null == data) {
	FAuthLog.error(logTag, "\uB514\uCF54\uB529\uD560 TLV\uAC00 null\uC784");
	throw new AuthException();
      }
      int index = 0;
      // 첫번째 태그 확인
      short tag = TLVHelper.getTag(data, index);
      if (tag != Tags.Tag_UAFV1_Open_Settings_Cmd_Response) {
	String errMsg = "첫번째 태그가 Tag_UAFV1_Open_Settings_Cmd_Response가 아님";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      // 길이 검사
      short length = TLVHelper.getLength(data, index + 2);
      // The length excludes the four header bytes, so a well-formed reply carries 6 here.
      if (length + 4 != data.length) {
	String errMsg = "TLV의 길이 필드 값이 잘 못됨";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      index = index + 4;
      // 상태를 본다
      tag = TLVHelper.getTag(data, index);
      if (tag != Tags.Tag_Status_Code) {
	String errMsg = "TLV에 상태코드가 없음";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      length = TLVHelper.getLength(data, index + 2);
      if (length != 2) {
	String errMsg = "TLV에 상태코드 길이가 2가 아님";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      // Decoding stops after the status value and does not look at any bytes after it that the
      // outer length covers.
      obj.statusCode = TLVHelper.getShortValue(data, index + 4);
      return obj;
    }
    catch (IndexOutOfBoundsException e) {
      String errMsg = "디코딩 TLV 영역 밖의 데이타에 접근함";
      FAuthLog.error(logTag, errMsg);
      throw new AuthException(errMsg);
    }
  }

  /**
   * Throws when no status is set; otherwise returns the fixed size of 10, a result encode ignores.
   */
  private short validate() throws AuthException
  {
    try {
      if (this.statusCode == null) {
	String errMsg = "statusCode가 null임";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      return 10;
    }
    catch (AuthException e) {
      throw e;
    }
  }

  public final byte[] encode() throws AuthException
  {
    try {
      this.validate();
      // Fixed size: 4 header bytes plus a 6-byte status record of 2 tag, 2 length and 2 value
      // bytes.
      byte[] retData = new byte[10];
      int index = 0;
      // 태그
      TLVHelper.setTag(Tags.Tag_UAFV1_Open_Settings_Cmd_Response, retData, index);
      // 길이
      TLVHelper.setLength((short) (retData.length - 4), retData, index + 2);
      // 태그2
      index = index + 4;
      TLVHelper.setTag(Tags.Tag_Status_Code, retData, index);
      // 길이2
      TLVHelper.setLength((short) 2, retData, index + 2);
      TLVHelper.setShortValue(this.statusCode, retData, index + 4);
      if (10 != retData.length) {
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

  public final Short getStatusCode()
  {
    return this.statusCode;
  }

  public final void setStatusCode(Short statusCode)
  {
    this.statusCode = statusCode;
  }

  @Override
  public String toString()
  {
    return "OpenSettingsCmdResp [statusCode=" + this.statusCode + "]";
  }

}
