/*
 * Encodes and decodes the response to a GetInfo command as nested TLV records: an outer response
 * tag and two-byte length, a status code record, and, only when the status is zero, an API version
 * record followed by zero or more authenticator info records. decode walks a byte array in that
 * order and fills a new instance. encode calls computeEncodedLength, which runs validate first, to
 * size the output buffer and then writes the same records back. Setters must supply a status code,
 * and for status zero an API version of 1, before encode is called. Out-of-range array access in
 * either direction becomes an AuthException.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.util.ByteHelper;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetInfoCmdResp
{
  private static final String logTag  = GetInfoCmdResp.class.getSimpleName();

  /**
   * Status code of the response; zero means success, and any other value means no further fields
   * are read or written.
   */
  private Short               statusCode;

  private Byte                apiVersion;

  /**
   * Authenticator info records placed after the API version; when null, encode stops after the
   * version record.
   */
  private AuthenticatorInfo2[]  authenticatorInfos;

  /**
   * Parses a complete response from data; each failed check logs and throws AuthException, and
   * reads past the array end are caught below and rethrown the same way.
   */
  public static GetInfoCmdResp decode(byte[] data) throws AuthException
  {
    try {
      GetInfoCmdResp obj = new GetInfoCmdResp();
      if (null == data) {
	FAuthLog.error(logTag, "\uB514\uCF54\uB529\uD560 TLV\uAC00 null\uC784");
	throw new AuthException();
      }
      int index = 0;
      // 첫번째 태그 확인
      short tag = TLVHelper.getTag(data, index);
      if (tag != Tags.Tag_UAFV1_GetInfo_Cmd_Response) {
	String errMsg = "첫번째 태그가 GetInfo_Cmd_Response가 아님";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      // 길이 검사
      short length = TLVHelper.getLength(data, index + 2);
      // The length field counts only the bytes after the four-byte tag and length header, so a
      // 15-byte response with no authenticator info must carry 11 here.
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
      // A non-zero status ends decoding at once, leaving apiVersion and authenticatorInfos null.
      if (0 != (obj.statusCode = TLVHelper.getShortValue(data, index + 4))) {
	return obj;
      }
      index = index + 4 + length;
      // apiVersion 검사
      tag = TLVHelper.getTag(data, index);
      if (tag != Tags.Tag_API_Version) {
	String errMsg = "Tag_API_Version 태그가 아님";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      // The two bytes after the version tag are read as the record length and must equal 1, so the
      // version record is 5 bytes.
      tag = TLVHelper.getTag(data, index + 2);
      if (tag != 0x0001) {
	String errMsg = "Tag_API_Version 길이가 1이 아님";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      obj.apiVersion = data[index + 4];
      index = index + 5;
      // 만약 끝났으면, 여기서 리턴함
      if (index == data.length) return obj;
      // 인증자 정보
      tag = TLVHelper.getTag(data, index);
      if (tag != Tags.Tag_Authenticator_Info) {
	String errMsg = "Tag_Authenticator_Info 태그가 아님";
	FAuthLog.error(logTag, errMsg);
	throw new AuthException(errMsg);
      }
      List<AuthenticatorInfo2> infoList = new ArrayList<AuthenticatorInfo2>();
      // Each pass reads the record length at index + 2, passes that record with its four-byte
      // header to AuthenticatorInfo2.parse, and moves index past it; for a 20-byte value the copy
      // is 24 bytes. The loop stops at the end of data or at the first tag that is not an
      // authenticator info record.
      do {
	tag = TLVHelper.getTag(data, index + 2);
	byte[] currKhData = ByteHelper.copyByteArray(data, index, tag + 4);
	infoList.add(AuthenticatorInfo2.parse(currKhData));
	index = index + 4 + tag;
	if (index == data.length) break;
	tag = TLVHelper.getTag(data, index);
      } while (tag == Tags.Tag_Authenticator_Info);
      obj.authenticatorInfos = infoList.toArray(new AuthenticatorInfo2[]{});
      // Bytes left after a non-matching tag make the decoded total disagree with data.length and
      // are rejected here.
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
   * Returns the buffer size for encode: 4 header bytes plus a 6-byte status record gives 10 for an
   * error status, and the 5-byte version record raises this to 15, to which each info's
   * encodedLength is added. The running sum is kept in a short and cast after each addition.
   */
  private short computeEncodedLength() throws AuthException
  {
    try {
      this.validate();
    }
    catch (AuthException e) {
      throw e;
    }
    if (statusCode != 0) {
      return (short)(10);
    }
    short retLength = 15;

    if (null == this.authenticatorInfos) {
      return retLength;
    }

    for (int i = 0; i < authenticatorInfos.length; i++) {
      retLength = (short)(retLength + this.authenticatorInfos[i].encodedLength());
    }
    return retLength;
  }

  /**
   * Checks that the fields can be encoded; it either returns true or throws, so callers rely on
   * the exception rather than the result.
   */
  private boolean validate() throws AuthException
  {
    if (statusCode == null) {
      String errMsg = "statusCode가 null임";
      FAuthLog.error(logTag, errMsg);
      throw new AuthException(errMsg);
    }
    if (statusCode != 0) return true; //데이터 없이 에러만 발생하는 경우임
    // Only reached for status zero; the API version must equal 1.
    if (apiVersion != 1) {
      String errMsg = "API Version이 0x01이 아님";
      FAuthLog.error(logTag, errMsg);
      throw new AuthException(errMsg);
    }
    if (this.authenticatorInfos != null) {
      for (int i = 0; i < authenticatorInfos.length; i++) {
	if (this.authenticatorInfos[i] == null) {
	  String errMsg = i + "번째 authenticatorInfo가 null임";
	  FAuthLog.error(logTag, errMsg);
	  throw new AuthException(errMsg);
	}
	try {
	  this.authenticatorInfos[i].validate();
	}
	catch (AuthException e) {
	  String errMsg = i + "번째 authenticatorInfo 필드가 잘못됨";
	  FAuthLog.error(logTag, errMsg);
	  // The nested error message is carried forward with the position of the failing entry
	  // prepended.
	  throw new AuthException(i + "번째 authenticatorInfo : " + e.getMessage());
	}
      }
    }
    return true;
  }

  public final byte[] encode() throws AuthException
  {
    try {
      byte[] retData = new byte[this.computeEncodedLength()];
      // 태그
      int index = 0;
      TLVHelper.setTag(Tags.Tag_UAFV1_GetInfo_Cmd_Response, retData, index);
      // 길이
      TLVHelper.setLength((short) (retData.length - 4), retData, index + 2);
      index = index + 4;
      // 상태
      TLVHelper.setTag(Tags.Tag_Status_Code, retData, index);
      TLVHelper.setLength((short) 2, retData, index + 2);
      TLVHelper.setShortValue(this.statusCode, retData, index + 4);
      // An error status produces exactly the 10 bytes sized by computeEncodedLength.
      if (this.statusCode != 0) return retData;
      index = index + 6;
      // apiVersion
      TLVHelper.setTag(Tags.Tag_API_Version, retData, index);
      TLVHelper.setLength((short) 1, retData, index + 2);
      retData[index + 4] = this.apiVersion;
      index = index + 5;
      // 여기서 마무리 지으면 됨
      if (15 == retData.length) {
	return retData;
      }
      // 인증자 정보들을 설정
      for (int i = 0; i < this.authenticatorInfos.length; i++) {
	byte[] valueTLV = this.authenticatorInfos[i].encode();
	TLVHelper.setValue(valueTLV, retData, index);
	index = index + valueTLV.length;
      }
      // Catches any entry whose encode output differs in size from the encodedLength used to size
      // the buffer.
      if (index != retData.length) {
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

  public final void setApiVersion(Byte apiVersion)
  {
    this.apiVersion = apiVersion;
  }

  public final void setAuthenticatorInfos(AuthenticatorInfo2[] authenticatorInfos)
  {
    this.authenticatorInfos = authenticatorInfos;
  }

  public final void setStatusCode(Short statusCode)
  {
    this.statusCode = statusCode;
  }

  @Override
  public String toString()
  {
    return "GetInfoCmdResp [statusCode=" + this.statusCode + ", aPIVersion=" + this.apiVersion + ", authenticatorInfo=" + Arrays.toString(this.authenticatorInfos)
	    + "]";
  }

}
