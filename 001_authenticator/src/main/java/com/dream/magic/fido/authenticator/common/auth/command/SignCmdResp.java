/*
 * Carries the result of a UAF sign command and converts it to and from a nested tag-length-value
 * byte layout. decode walks the buffer with a running index: it checks the outer header and a
 * two-byte status, then reads either a run of UserNameKeyHandle TLVs or one assertion, then
 * optional extensions. encode writes the same order into a buffer sized in advance by calcTLVSize.
 * calcTLVSize first runs checkFieldsValid, so encoding requires a status code and, when the status
 * is 0, exactly one of the handle list or the assertion. A nonzero status yields a bare 10-byte
 * message.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.asm.command.Extension;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.assertion.AuthAssertion;
import com.dream.magic.fido.uaf.auth.assertion.AuthAssertionDecoder;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.ByteHelper;
import com.dream.magic.fido.uaf.util.FIDODebug;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sign 커멘드 응답 
 *
 */
public class SignCmdResp {
	
	private static final String TAG = SignCmdResp.class.getSimpleName();

    /**
     * Boxed so that an unset status stays null, which checkFieldsValid rejects before any
     * encoding; 0 is the only status followed by further content.
     */
    private Short statusCode;
    /**
     * Used when the response lists name/key-handle pairs; with status 0, encoding accepts it only
     * while authAssertion is null.
     */
    private UserNameKeyHandle userNameKeyHandles[];
    private AuthAssertion authAssertion;
    /**
     * Filled only by decode, with the assertion's value bytes without the
     * Tag_Authenticator_Assertion header; encode re-encodes authAssertion instead of reading this.
     */
    private byte[] authAssertionTLV;
    /**
     * Written to the message after the handles or the assertion, in array order.
     */
    private ExtensionCmd[] extCmds;

    
    /* getting methods */
    public AuthAssertion getAuthAssertion() {
        return authAssertion;
    }
    public byte[] getAuthAssertionTLV() {
        return authAssertionTLV;
    }
    public short getStatusCode() {
        return statusCode;
    }
    
    /**
     * Sums a header of 2, then 4 plus each pair's 2-byte name and key-handle overheads with their
     * lengths, then 4 plus the encoded assertion length. For one pair with a 5-byte name and a
     * 32-byte key handle and no assertion this is 2 + 4 + 7 + 34 = 47. Extensions are not counted,
     * and a failure while encoding the assertion makes the result 0.
     */
    public short getTagValue_Length() {
    	
    	int tagValue_length = 0;
    	
    	//태그값
    	tagValue_length 	+= 	2;

    	
        if (userNameKeyHandles != null) {

            //TAG_UserName_and_KeyHandle(2)+LEN(2)
        	tagValue_length 	+=	4;

            //각 항목마다 UserName과 KeyHandle 각각 2byte + 값의 길이
            for (int i = 0; i < userNameKeyHandles.length; i++) {
                tagValue_length += (2 + userNameKeyHandles[i].getUserName().length)
                        + (2 + userNameKeyHandles[i].getKeyHandle().length);
            }

        } // 여기까지 UserNameKeyHandle TLV 길이 계산완료.
        if (authAssertion != null) {
            try {
            	//TAG_AuthAssertion(2) + LEN(2)
            	tagValue_length += (4+authAssertion.encode().length);
            } catch (AuthException e) {
                return 0;
            }
        }
        
    return (short)tagValue_length; 	
    }
    
    public UserNameKeyHandle[] getUserNameKeyHandles() {
        return userNameKeyHandles;
    }

    /**
     * Collects each ExtensionCmd's Extension in the order decode or setExtensionCmd stored them;
     * returns null, not an empty array, when no extension commands are held.
     */
    public Extension[] getExtension() {
        Extension[] retExts = null;
        List<Extension> exts = new ArrayList<Extension>();

        if (extCmds != null) {

            for (int i = 0; i < extCmds.length; i++) {
                exts.add(extCmds[i].getExtension());
            }
            retExts = new Extension[exts.size()];
            exts.toArray(retExts);
        }
        return retExts;
    }

    /* setting methods */
    public void setAuthAssertion(AuthAssertion authAssertion) {
        this.authAssertion = authAssertion;
    }

    /**
     * Package-private, so only code in this package, such as decode here, sets the raw assertion
     * bytes.
     */
    void setAuthAssertionTLV(byte[] authAssertionTLV) {
        this.authAssertionTLV = authAssertionTLV;
    }

    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }

    public void setUserNameKeyHandles(UserNameKeyHandle[] userNameKeyHandles) {
        this.userNameKeyHandles = userNameKeyHandles;
    }

    public void setExtensionCmd(ExtensionCmd[] extCmds) {
        this.extCmds = extCmds;
    }
    
    /* TLV encoding/decoding methods */
    public static SignCmdResp decode(byte[] tlv) throws AuthException {
        // Expected layout: outer tag Tag_UAFV1_Sign_Cmd_Response, then status code tag Tag_Status_Code of length 2. Only for
        // status 0 does either one or more Tag_UserName_and_KeyHandle entries or a single Tag_Authenticator_Assertion assertion follow, then
        // optional Tag_Critical_Extension/Tag_Non_Critical_Extension extensions. Any read past the buffer becomes an AuthException.
        try {
        	
        	FAuthLog.debug(TAG, "[SignCmdResp] call decode ");
        	
            int currIdx = 0;
            SignCmdResp signCmdResp = new SignCmdResp();

            if (tlv == null) {
                FAuthLog.error(TAG, "디코딩할 TLV가 null임");
                throw new AuthException();
            }

            short tagId = TLVHelper.getTag(tlv, currIdx);

            //Tag_UAFV1_Sign_Cmd_Response이 아닌 경우 예외처리
            if (tagId != Tags.Tag_UAFV1_Sign_Cmd_Response) {
                FAuthLog.error(TAG, "첫번째 태그가 Tag_UAFV1_Sign_Cmd_Response가 아님");
                throw new AuthException("첫번째 태그가 Tag_UAFV1_Sign_Cmd_Response가 아님");
            }
            
            // Worked example: a failure response is 10 bytes, the 4-byte outer header plus a
            // 6-byte status TLV, so its length field must read 6.
            short length = TLVHelper.getLength(tlv, currIdx + 2); //TAGID+LEN(4byte)을 제외한 전체 TLV의 길이
            
            if ((length + 4) != tlv.length) {
                FAuthLog.error(TAG, "TLV의 길이 필드 값이 잘 못됨");
                throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
            }
            currIdx += 4;

            tagId = TLVHelper.getTag(tlv, currIdx);

            // 상태코드 태그
            if (tagId != Tags.Tag_Status_Code) {
                FAuthLog.error(TAG,"TLV에 상태코드가 없음");
                throw new AuthException("TLV에 상태코드가 없음");
            }

            length = TLVHelper.getLength(tlv, currIdx + 2);
            if (length != 2) {
                FAuthLog.error(TAG,"TLV에 상태코드 길이가 2가 아님"); 
                throw new AuthException("TLV에 상태코드 길이가 2가 아님");
            }
            
            short statusCodeVal = TLVHelper.getShortValue(tlv, currIdx + 4);
            signCmdResp.setStatusCode(statusCodeVal);

            // Skips the status tag, length and the two value bytes, 6 in all.
            currIdx += 4 + length;

            // StatusCode가 0이 아닌 경우 나머지 필드는 없으므로 여기서 리턴
            if(statusCodeVal != 0) {
                // Any bytes after the status TLV are left unread in this case.
                return signCmdResp;
            }

            tagId = TLVHelper.getTag(tlv, currIdx);

           // Tag_UserName_and_KeyHandle이면 USER/KEY 페어가 있는 경우(여러개)
            if (tagId == Tags.Tag_UserName_and_KeyHandle) {

                List<UserNameKeyHandle> userNameKeyHandles = new ArrayList<UserNameKeyHandle>();

                // Each pair is copied out with its own header (length + 4 bytes) because
                // UserNameKeyHandle.decode insists the buffer holds exactly one TLV. The loop
                // stops at the buffer end or at the first tag that is not a pair, such as an
                // extension.
                do {
                    length = TLVHelper.getLength(tlv, currIdx + 2);
                    byte[] subTLVBytes = ByteHelper.copyByteArray(tlv, currIdx + 0, length + 4);

                    UserNameKeyHandle userNamePairInfo = UserNameKeyHandle.decode(subTLVBytes);

                    userNameKeyHandles.add(userNamePairInfo);

                    currIdx += length + 4;

                    if (currIdx == tlv.length) {
                        break; // End of tlv bytes
                    }

                    tagId = TLVHelper.getTag(tlv, currIdx);

                } while (tagId == Tags.Tag_UserName_and_KeyHandle);

                UserNameKeyHandle tempArray[] = new UserNameKeyHandle[userNameKeyHandles.size()];
                userNameKeyHandles.toArray(tempArray);
                signCmdResp.setUserNameKeyHandles(tempArray);
                
            } else if (tagId == Tags.Tag_Authenticator_Assertion) { //Assertion 태그이면 AuthAssertion
                length = TLVHelper.getLength(tlv, currIdx + 2);
                // Only the value bytes are handed to the decoder; the Tag_Authenticator_Assertion header is skipped.
                byte[] authAssertionBytes = ByteHelper.copyByteArray(tlv, currIdx + 4, length);

                AuthAssertionDecoder decoder = new AuthAssertionDecoder();
                AuthAssertion assertion = decoder.decode(authAssertionBytes);
                signCmdResp.setAuthAssertion(assertion);
                signCmdResp.setAuthAssertionTLV(authAssertionBytes);

                // Advances past the header and the value, so currIdx lands on the first extension
                // tag or the end of the buffer.
                currIdx += 4 + authAssertionBytes.length;

            } else {
                FAuthLog.error(TAG, "정의되지 않은 태그가 있음");
                throw new AuthException("정의되지 않은 태그가 있음");
            }
 
            //UAF 프로토콜로 정의한 UAFMessage에는 짚어 넣을 수 있는 extension이 있음 
            if (currIdx < tlv.length ) {

                List<ExtensionCmd> extList = new ArrayList<ExtensionCmd>();
                tagId = TLVHelper.getTag(tlv, currIdx);
                // ExtensionCmd.decode reads at currIdx in the full buffer, and its calcTLVSize
                // tells how far to jump. Decoding stops at the first other tag, leaving it for the
                // final length check.
                while ( (tagId == Registry.Tag_Critical_Extension) || (tagId == Registry.Tag_Non_Critical_Extension)) {

                    ExtensionCmd extCmd = ExtensionCmd.decode(tlv, currIdx);
                    extList.add(extCmd);

                    // Jump to next item
                    currIdx += extCmd.calcTLVSize();
                    if (currIdx >= tlv.length) break;

                    tagId = TLVHelper.getTag(tlv, currIdx);
                }
                if (extList.size() > 0) {
                    signCmdResp.extCmds = new ExtensionCmd[extList.size()];
                    extList.toArray(signCmdResp.extCmds);
                }
            }
            
            // Rejects buffers whose elements do not add up to the declared total, including a
            // trailing tag that is neither an extension nor otherwise expected.
            if (currIdx != tlv.length ) {
                FAuthLog.error(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
                throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
            }

            return signCmdResp;
        } catch (IndexOutOfBoundsException e) {
            FAuthLog.error(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
            throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
        }
    }

    /**
     * Compares the status and, when this object has handles, only the handles; otherwise only the
     * assertions, treating two null assertions as equal. Extensions and the raw assertion bytes
     * take no part.
     */
    public boolean equal(SignCmdResp obj){
        if(obj== null)
            return false;
        if(!FIDODebug.equal(statusCode, Short.valueOf(obj.getStatusCode())))
            return false;
        if(userNameKeyHandles != null){
            if(!FIDODebug.equal(userNameKeyHandles,obj.getUserNameKeyHandles()))
                return false;
        }else
            if(authAssertion == null ? obj.getAuthAssertion() != null : !authAssertion.equal(obj.getAuthAssertion()))
                return false;
        return true;
    }

    public byte[] encode() throws AuthException {

        try {

            // Also validates the fields, so a null status or an invalid handle/assertion
            // combination throws before the buffer is allocated.
            int totalTLVLength = calcTLVSize();

            int arrayIdx = 0;

            byte[] tlvBytes = new byte[totalTLVLength];

            // Tag_UAFV1_Sign_Cmd_Response
            TLVHelper.setTag(Tags.Tag_UAFV1_Sign_Cmd_Response, tlvBytes, arrayIdx + 0);
            // The outer length excludes its own 4-byte tag and length header.
            TLVHelper.setLength((short) (totalTLVLength - 4), tlvBytes, arrayIdx + 2);
            arrayIdx += 4;

            // Encode StatusCode
            TLVHelper.setTag(Tags.Tag_Status_Code, tlvBytes, arrayIdx + 0);
            TLVHelper.setLength((short) 2, tlvBytes, arrayIdx + 2);
            TLVHelper.setShortValue(statusCode, tlvBytes, arrayIdx + 4);

            // 만일 StatusCode가 0이 아닌 경우라면 UserNameKeyHandle 정보도 AuthenticatorAssertion 정보도 없이
            // StatusCode TLV만 붙여서 리턴.
            if(statusCode != 0) {
                return tlvBytes;
            }
            // Moves past the 6-byte status TLV only on the success path, since the early return
            // above needs no further index.
            arrayIdx += 6;
            
            if(userNameKeyHandles != null){
                for (int i = 0; i < userNameKeyHandles.length; i++) {
                    // Each handle TLV already carries its own Tag_UserName_and_KeyHandle header, unlike the assertion,
                    // whose Tag_Authenticator_Assertion header is written here.
                    byte[] keyHandleTLV = userNameKeyHandles[i].encode();

                    TLVHelper.setValue(keyHandleTLV, tlvBytes, arrayIdx);
                    arrayIdx += keyHandleTLV.length;
                }
            }else{
                // Reached only when userNameKeyHandles is null, and checkFieldsValid has then
                // guaranteed a non-null assertion.
                byte[] authAssertion = this.authAssertion.encode();

                // Assertion 태그
                TLVHelper.setTag(Tags.Tag_Authenticator_Assertion, tlvBytes, arrayIdx);
                TLVHelper.setLength((short) authAssertion.length, tlvBytes, arrayIdx+2);
                TLVHelper.setValue(authAssertion, tlvBytes, arrayIdx + 4);
                arrayIdx += (4 + authAssertion.length);
            }
            
            // Extension
            if (extCmds != null) {
                for (int i = 0; i < extCmds.length; i++) {
                    byte[] extension = extCmds[i].encode();
                    TLVHelper.setValue(extension, tlvBytes, arrayIdx);
                    arrayIdx += extension.length;
                }
            }

            // Turns any disagreement between calcTLVSize's count and the bytes actually written
            // into an AuthException.
            if (arrayIdx != tlvBytes.length) {
                FAuthLog.error(TAG, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
                throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
            }

            return tlvBytes;
        } catch (IndexOutOfBoundsException e) {
            FAuthLog.error(TAG, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
            throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
        }

    }
    
    
    /**
     * Example: one pair whose own size is 49 gives 10 + 49 = 59. An assertion sized 100 gives 10 +
     * 4 + 100 = 114. Each extension with a 3-byte id and 8-byte data adds 4 + 7 + 12 = 23.
     */
    private short calcTLVSize() throws AuthException {

        try {
            checkFieldsValid();
        } catch (AuthException e) {
            throw e;
        }

        //Sign_Cmd_Response TAGID(2)+LEN(2) + StatusCode TAGID(2)+LEN(2)+Value(2): 10바이트
        int totalTLVLength = 10;

        if(statusCode != 0){
            return (short)totalTLVLength;
        }
        if(userNameKeyHandles != null){
            //UserNameKeyHandle TLV
            for (int i = 0; i < userNameKeyHandles.length; i++) {
                totalTLVLength += userNameKeyHandles[i].calcTLVSize();
            }
        }else{
            //AuthenticatorAssertion TLV
            totalTLVLength = 10 + 4 + authAssertion.calcTLVSize();
        }

        //Extension::::::::::::::::::::::::::::::::::::::
        if (extCmds != null) {
            for (int i = 0; i < extCmds.length; i++) {
                // Each extension is counted as its own 4-byte header plus an id TLV and a data
                // TLV, each with a 4-byte header.
                totalTLVLength += 4;
                totalTLVLength += (4 + extCmds[i].getIDCmd().length);
                totalTLVLength += (4 + extCmds[i].getDataCmd().length);
            }
        }

        return (short) totalTLVLength;
    }

    /**
     * A nonzero status skips the remaining checks, so such a response may hold any handle or
     * assertion values; encode then ignores them.
     */
    boolean checkFieldsValid() throws AuthException {
        //SignCmdResp의 StatusCode 필드는 Null 이면 안됨.
        if(statusCode == null) {
            FAuthLog.error(TAG, "statusCode가 null임");
            throw new AuthException("statusCode가 null임");
        }

        //StatusCode가 0이 아니면 나머지 필드는 검사하지 않음
        if(statusCode != 0){
            return true;
        }

        //UserNameKeyHandle과 AuthAssertion 둘다 있거나(Both) 둘다 없는 경우(None) 예외
        if((userNameKeyHandles != null) && (authAssertion != null)){
            FAuthLog.error(TAG, "userNameKeyHandles과 authAssertion이 둘 다 설정되어 있음");
            throw new AuthException("userNameKeyHandles과 authAssertion이 둘 다 설정되어 있음");
        }

        if((userNameKeyHandles == null) && (authAssertion == null)){
            FAuthLog.error(TAG, "userNameKeyHandles과 authAssertion이 둘 다 설정되어 있지 않음");
            throw new AuthException("userNameKeyHandles과 authAssertion이 둘 다 설정되어 있지 않음");
        }

        //예외가 아닌 경우 true경우 리턴 true
        return true;
    }

    @Override
    public String toString() {
        // Arrays are rendered element by element, so byte contents appear instead of array
        // identities.
        return "SignCmdResp [" +
                "statusCode=" + statusCode +
                ", userNameKeyHandles=" + Arrays.toString(userNameKeyHandles) +
                ", authAssertion=" + authAssertion +
                ", authAssertionTLV=" + Arrays.toString(authAssertionTLV) +
                ", extCmds=" + Arrays.toString(extCmds) +
                "]";
    }
}
