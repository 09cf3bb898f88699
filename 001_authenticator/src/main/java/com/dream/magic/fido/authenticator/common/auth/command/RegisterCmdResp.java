/*
 * Converts a registration command response between its tag-length-value byte form and an object
 * that holds a status code, a registration assertion, an optional key handle and optional
 * extension commands. decode walks the buffer with a running offset, reading each 2-byte tag and
 * 2-byte length in turn, and stops right after the status code when that code is non-zero. encode
 * first sizes the buffer with calcTLVSize, which runs checkFieldsValid. It then writes the same
 * elements in the same order and rejects the result unless the written bytes fill the buffer
 * exactly. IndexOutOfBoundsException in either direction is turned into AuthException.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.asm.command.Extension;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.assertion.RegAssertion;
import com.dream.magic.fido.uaf.auth.assertion.RegAssertionDecoder;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.ByteHelper;
import com.dream.magic.fido.uaf.util.FIDODebug;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class RegisterCmdResp {
    private static final String TAG = RegisterCmdResp.class.getSimpleName();
    /**
     * Boxed Short so checkFieldsValid can tell an unset code (null) from zero; zero means success
     * and is the only value for which the remaining elements are read or written.
     */
    private Short        statusCode;   // Tag_UAFV1_Register_Cmd_Response 구성요소
    private RegAssertion regAssertion; // Tag_UAFV1_Register_Cmd_Response 구성요소
    private byte[]       keyHandle;    // Tag_UAFV1_Register_Cmd_Response 구성요소
    /**
     * decode stores here the assertion's value bytes without their tag and length; encode never
     * reads this field and encodes regAssertion instead.
     */
    private byte[]       regAssertionTLV;
 
    /**
     * Extension commands in wire order; decode leaves this null when none follow, and encode and
     * getExtension treat null as having no extensions.
     */
    private ExtensionCmd[] extCmds;

    /**
     * bs must be exactly one Tag_UAFV1_Register_Cmd_Response TLV with nothing after it; a null
     * input, a wrong tag, a wrong length or leftover bytes raise AuthException.
     */
    public static RegisterCmdResp decode(byte[] bs) throws AuthException {

        try {
            int offset = 0;

            RegisterCmdResp regCmdResp = new RegisterCmdResp();

            // TLV가 null인 경우
            if (bs == null) {
                FAuthLog.error(TAG, "디코딩할 TLV가 null임");
                throw new AuthException();
            }

            // Tag_UAFV1_Register_Cmd_Response
            short tlv_tag = TLVHelper.getTag(bs, offset);
            if (tlv_tag != Tags.Tag_UAFV1_Register_Cmd_Response) {
                FAuthLog.error(TAG, "첫번째 태그가 Tag_UAFV1_Register_Cmd_Response가 아님");
                throw new AuthException("첫번째 태그가 Tag_UAFV1_Register_Cmd_Response가 아님");
            }
            offset += 2;

            // TLV Length 값 확인
            short tlv_length = TLVHelper.getLength(bs, offset);
            // The outer length counts only the value, so the whole buffer is 4 header bytes
            // longer: a 100-byte buffer must carry length 96.
            if (tlv_length + 4 != bs.length) {
                FAuthLog.error(TAG, "TLV의 길이 필드 값이 잘 못됨");
                throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
            }
            offset += 2;

            // statusCode
            short tlv_tag_status_code = TLVHelper.getTag(bs, offset);
            if (tlv_tag_status_code != Tags.Tag_Status_Code) {
                FAuthLog.error(TAG, "TLV에 상태코드가 없음");
                throw new AuthException("TLV에 상태코드가 없음");
            }
            offset += 2;

            // statusCode Length가 2인지 확인
            short tlv_length_status_code = TLVHelper.getLength(bs, offset);
            // After this check the fixed header totals 10 bytes (4 outer + 2 tag + 2 length + 2
            // value), the same 10 that calcTLVSize starts from.
            if (tlv_length_status_code != 2) {
                FAuthLog.error(TAG, "TLV에 상태코드 길이가 2가 아님");
                throw new AuthException("TLV에 상태코드 길이가 2가 아님");
            }
            offset += 2;

            short statusCode = TLVHelper.getShortValue(bs, offset);            
            regCmdResp.setStatusCode(statusCode);            
            offset += tlv_length_status_code;

            // status_code가 0 가 아니면 바로 리턴~
            if (statusCode != 0) {
                // A failure status ends parsing here, so bytes after the status code are neither
                // parsed nor checked by the final offset test; only the outer length check above
                // has applied to them.
                return regCmdResp;
            }
            
            // RegAssertion            
            short tlv_tag_assertion = TLVHelper.getTag(bs, offset);            
            if (tlv_tag_assertion != Tags.Tag_Authenticator_Assertion) {
                FAuthLog.error(TAG, "태그가 Tag_Authenticator_Assertion가 아님");
                throw new AuthException("태그가 Tag_Authenticator_Assertion가 아님");
            }
            offset += 2;

            // Tag Data(RegAssertion)의 길이를 구함
            short tlv_length_assertion = TLVHelper.getLength(bs, offset);            
            offset += 2;

            // 디코딩할 데이타를 위해서 인코딩된 assertion 데이타만 남김
            byte[] regAssertionVal = ByteHelper.copyByteArray(bs, offset, tlv_length_assertion);

            // Decoding RegAssertion            
            RegAssertionDecoder regAssertionDecoder = new RegAssertionDecoder();
            RegAssertion regAssertion = regAssertionDecoder.decode(regAssertionVal);            
            regCmdResp.setRegAssertion(regAssertion);
            regCmdResp.setRegAssertionTLV(regAssertionVal);
            offset += regAssertionVal.length;

            // After the assertion only a key handle, extensions, or a key handle followed by
            // extensions may appear; any other tag fails here.
            if (offset < bs.length) {
                // 다음 TLV가 있는지 확인
                tlv_tag = TLVHelper.getTag(bs, offset);                        

                // Tag_KeyHandle 또는 Extension 태그인지 확인
                if (tlv_tag != Tags.Tag_KeyHandle && tlv_tag != Registry.Tag_Critical_Extension && tlv_tag != Registry.Tag_Non_Critical_Extension
                        && tlv_tag != Tags.Tag_KeyHandle) {
                    FAuthLog.error(TAG, "태그가 Tag_KeyHandle이 아님");
                    throw new AuthException("태그가 Tag_KeyHandle이 아님");
                }

                // keyHandle은 선택적 정보
                if (tlv_tag == Tags.Tag_KeyHandle) {

                    // Tag Data(keyHandle)의 길이를 구함                            
                    tlv_length = TLVHelper.getLength(bs, offset + 2);
                    // Skips tag and length together, because the length was read at offset + 2
                    // without moving offset.
                    offset += 4;                

                    // KeyHandle
                    byte[] keyHandle = TLVHelper.getValue(bs, offset, tlv_length);
                    regCmdResp.setKeyHandle(keyHandle);
                    offset += tlv_length;
                }

                if (offset < bs.length) {
                    tlv_tag = TLVHelper.getTag(bs, offset);

                    ArrayList<ExtensionCmd> extCmds = new ArrayList<ExtensionCmd>();
                    // Consumes consecutive critical or non-critical extension TLVs;
                    // ExtensionCmd.decode starts at each tag and calcTLVSize gives how far to
                    // advance. Any other tag ends the loop with offset short of bs.length, which
                    // the final check rejects.
                    while (tlv_tag == Registry.Tag_Critical_Extension || tlv_tag == Registry.Tag_Non_Critical_Extension) {
                        // ExtensionCmd 디코딩함..                    
                        ExtensionCmd extCmd = ExtensionCmd.decode(bs, offset);

                        extCmds.add(extCmd);
                        offset += (int) extCmd.calcTLVSize();

                        // 다음 TLV 확인
                        if (offset >= bs.length) {
                            break;
                        }
                        tlv_tag = TLVHelper.getTag(bs, offset);
                    }

                    // Only a non-empty list is stored, so extCmds stays null rather than becoming
                    // an empty array.
                    if (extCmds.size() > 0) {
                        regCmdResp.extCmds = new ExtensionCmd[extCmds.size()];
                        extCmds.toArray(regCmdResp.extCmds);
                    }
                }
            }

            // Rejects trailing or unparsed bytes, for example an unknown tag following the key
            // handle leaves offset below bs.length.
            if (offset != bs.length) {
                FAuthLog.error(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
                throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
            }

            return regCmdResp;

        } catch (IndexOutOfBoundsException e) {
            FAuthLog.error(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
            throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
        }
    }

    /**
     * Predicts the exact byte count encode writes: a failure status gives 10; on success a
     * regAssertion size of 60 and a 16-byte key handle give 10 + 64 + 20 = 94. The total is kept
     * in a short, so sums above 32767 wrap around.
     */
    private short calcTLVSize() throws AuthException {
        try {
            checkFieldsValid();
        } catch (AuthException e) {
            throw e;
        }

        // 상태코드가 0이 아닌 경우 TLV 데이타 없이 상태코드만 내려간다.
        if (statusCode.shortValue() != 0) {
            return 10;
        }

        // Tag(2) + Length(2) + statusCodeTLV(6)
        short tlvSize = 10;            
        tlvSize += 4 + regAssertion.calcTLVSize();

        if (keyHandle != null) {
            tlvSize += 4 + keyHandle.length;
        }

        if (extCmds != null) {
            for (int i = 0; i < extCmds.length; i++) {
                // Each extension counts a 4-byte outer header plus its id and its data, each with
                // its own 4-byte header; a 3-byte id and 10-byte data add 4 + 7 + 14 = 25.
                tlvSize += 4;                    
                tlvSize += 4 + extCmds[i].getIDCmd().length;
                tlvSize += 4 + extCmds[i].getDataCmd().length;
            }            
        }

        return tlvSize;
    }

    /**
     * Throws instead of returning false, so a normal return is always true; requires statusCode,
     * and on success also regAssertion, while key handle and extensions stay optional.
     */
    boolean checkFieldsValid() throws AuthException {
        // statusCode가 없는경우 에러
        if (statusCode == null) {
            FAuthLog.error(TAG, "statusCode가 null임");
            throw new AuthException("statusCode가 null임");
        }

        // statusCode가 0이 아닌 경우 그 아래요소들은 모두 NULL 일 수 있다.
        if (statusCode.shortValue() != 0) {
            return true;
        }

        // RegAssertion 데이타가 없는 경우 에러
        if (regAssertion == null) {
            FAuthLog.error(TAG, "RegAssertion이 null임");
            throw new AuthException("RegAssertion이 null임");
        }

        return true;
    }

    public byte[] encode() throws AuthException {
        try {
            // Sizing first also validates fields, so a missing status code or assertion fails
            // before any byte is written.
            short tlvSize = calcTLVSize();
            byte[] ret = new byte[tlvSize];

            int offset = 0;

            // Tag UAFV1RegisterCmdResponse
            TLVHelper.setTag(Tags.Tag_UAFV1_Register_Cmd_Response, ret, offset);
            offset += 2;

            // Length UAFV1RegisterCmdResponse
            TLVHelper.setLength((short) (ret.length - 4), ret, offset);
            offset += 2;

            // StatusCode
            TLVHelper.setTag(Tags.Tag_Status_Code, ret, offset);
            offset += 2;

            TLVHelper.setLength((short) 2, ret, offset);
            offset += 2;

            TLVHelper.setShortValue(statusCode, ret, offset);
            offset += 2;

            // 에러코드가 0이 아닌경우 더 이상 안내려간다..
            if (statusCode.shortValue() != 0) {
                // Failure responses are exactly 10 bytes: the outer header plus the status TLV.
                return ret;
            }

            // This encoding's length is written as it comes; if it differs from
            // regAssertion.calcTLVSize, the final offset check or the index catch fails the call.
            byte[] regAssertionBytes = this.regAssertion.encode();

            TLVHelper.setTag(Tags.Tag_Authenticator_Assertion, ret, offset);
            offset += 2;

            // assertion 길이 저장
            TLVHelper.setLength((short) regAssertionBytes.length, ret, offset);
            offset += 2;

            // RegAssertion 값 저장
            TLVHelper.setValue(regAssertionBytes, ret, offset);
            offset += regAssertionBytes.length;

            // KeyHandle (선택적)
            if (keyHandle != null) {
                TLVHelper.setTag(Tags.Tag_KeyHandle, ret, offset);
                offset += 2;

                TLVHelper.setLength((short) keyHandle.length, ret, offset);
                offset += 2;

                TLVHelper.setValue(keyHandle, ret, offset);
                offset += keyHandle.length;
            }

            if (extCmds != null) {
                for (int i = 0; i < extCmds.length; i++) {
                    byte[] extData = extCmds[i].encode();

                    // Each extension's encode output is copied as already framed bytes, with no
                    // tag or length added here.
                    TLVHelper.setValue(extData, ret, offset);
                    offset += extData.length;
                }                    
            }

            // Catches any gap between calcTLVSize and what was written, for example a shorter
            // extension encoding that leaves unwritten zero bytes at the end.
            if (offset != ret.length) {
                FAuthLog.error(TAG, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
                throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
            }

            return ret;

        } catch (IndexOutOfBoundsException e) {
            FAuthLog.error(TAG, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
            throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
        }
    }

    /**
     * Compares only status code, assertion and key handle; extension commands and regAssertionTLV
     * are left out. A null assertion here matches only a null assertion in response.
     */
    public boolean equal(RegisterCmdResp response) {
        if (response == null) {
            return false;
        }

        if (!FIDODebug.equal(this.statusCode, response.getStatusCode())) {
            return false;
        }

        if (this.regAssertion == null) {
            if (response.getRegAssertion() != null) {
                return false;
            }
        } else if (!this.regAssertion.equal(response.getRegAssertion())) {
            return false;
        }

        if (!FIDODebug.equal(this.keyHandle, response.getKeyHandle())) {
            return false;
        }		

        return true;
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public RegAssertion getRegAssertion() {
        return regAssertion;
    }

    public byte[] getRegAssertionTLV() {
        return regAssertionTLV;
    }

    public Short getStatusCode() {
        return statusCode;
    }
    
    /**
     * Returns null rather than an empty array when there are no extension commands; otherwise one
     * Extension per command, in the same order.
     */
    public Extension[] getExtension() {
        Extension[] extensions = null;
        
        ArrayList<Extension> exts = new ArrayList<Extension>();
        if (extCmds != null) {
            for (int i = 0; i < extCmds.length; i++) {
                exts.add(extCmds[i].getExtension());
            }
            extensions = new Extension[exts.size()];
            exts.toArray(extensions);
        }       
        
        return extensions;
    }

    public void setKeyHandle(byte[] keyHandle) {
        this.keyHandle = keyHandle;
    }

    public void setRegAssertion(RegAssertion regAssertion) {
        this.regAssertion = regAssertion;
    }

    public void setRegAssertionTLV(byte[] regAssertionTLV) {
        this.regAssertionTLV = regAssertionTLV;
    }

    /**
     * Takes a primitive short, so once set through this setter statusCode cannot be null again.
     */
    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }
    
    /**
     * Stored as given; an empty array makes getExtension return an empty array and adds nothing to
     * the encoding.
     */
    public void setExtensionCmd(ExtensionCmd [] extCmds) {
    	this.extCmds = extCmds;
    }
    
    @Override
    public String toString() {
        return "RegisterCmdResp [statusCode=" + statusCode
                + ", regAssertion=" + regAssertion + ", keyHandle="
                + Arrays.toString(keyHandle) + ", regAssertionTLV="
                + Arrays.toString(regAssertionTLV) + ", extCmds="
                + Arrays.toString(extCmds) + "]";
    }
}
