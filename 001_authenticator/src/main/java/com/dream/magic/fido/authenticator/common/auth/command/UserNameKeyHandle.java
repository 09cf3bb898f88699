/*
 * Holds one user name and key handle pair and converts it to and from a TLV: an outer
 * Tag_UserName_and_KeyHandle header wrapping a Tag_UserName TLV followed by a Tag_KeyHandle TLV.
 * encode sizes its buffer with calcTLVSize, which first has checkFieldsValid reject a null name or
 * key handle. decode accepts only a buffer holding exactly one such TLV. SignCmdResp uses these
 * methods for each pair in a sign response.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.util.FIDODebug;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
 * Sign 커맨드 메시지에서 사용되는 오브젝트
 * UserNameKeyHandle ::= TAGID-2byte + LEN-2byte + [TAGID(TAG_UserName)-2byte + LEN-2byte + USERNAME + TAGID(TAG_KeyHandle)-2byte + LEN-2byte + KEYHANDLE]
 *
 */
public class UserNameKeyHandle {
	
	private static final String TAG = UserNameKeyHandle.class.getSimpleName();

    private byte[] userName;
    private byte[] keyHandle;

    /* 생성자들 */
    public UserNameKeyHandle() {
    }

    /**
     * Stores the given arrays by reference, without copying, so later changes to them show
     * through.
     */
    public UserNameKeyHandle(byte[] userName, byte[] keyHandle) {
        this.userName = userName; 
        this.keyHandle = keyHandle;
    }

    /* 값 getting 메서드 */
    public byte[] getKeyHandle() {
        return keyHandle;
    }
    public byte[] getUserName() {
        return userName;
    }

    /* 값 setting 메서드 */
    public void setKeyHandle(byte[] keyHandle) {
        this.keyHandle = keyHandle;
    }
    public void setUserName(byte[] userName) {
        this.userName = userName;
    }

    /* TLV 인코딩/디코딩 관련 메서드들 */
    public static UserNameKeyHandle decode(byte[] tlv) throws AuthException {
        // Accepts only a buffer holding exactly one Tag_UserName_and_KeyHandle TLV whose content is the Tag_UserName user name
        // followed by the Tag_KeyHandle key handle, in that order. Out-of-range reads caused by a bad
        // length become an AuthException.
        try {
            int currIdx = 0;
            UserNameKeyHandle info = new UserNameKeyHandle();

            if (tlv == null) {
                FAuthLog.error(TAG, "디코딩할 TLV가 null임");
                throw new AuthException();
            }

            short tagId = TLVHelper.getTag(tlv, currIdx);

            //Tag_UserName_and_KeyHandle 아닌 경우 예외처리
            if (tagId != Tags.Tag_UserName_and_KeyHandle) {
                FAuthLog.error(TAG, "태그가 Tag_UserName_and_KeyHandle가 아님");
                throw new AuthException("태그가 Tag_UserName_and_KeyHandle가 아님");
            }

            //전체 길이 검증
            short length = TLVHelper.getLength(tlv, currIdx + 2);
            // The buffer must be exactly the TLV: a declared content length of 45 needs a 49-byte
            // buffer.
            if ((length + 4) != tlv.length) {
                FAuthLog.error(TAG, "Tag_UserName_and_KeyHandle의 길이 필드 값이 잘 못됨");
                throw new AuthException("Tag_UserName_and_KeyHandle의 길이 필드 값이 잘 못됨");
            }
            currIdx += 4;

            //Tag_UserName이 아닌 경우 예외처리
            tagId = TLVHelper.getTag(tlv, currIdx);
            if (tagId != Tags.Tag_UserName) {
                FAuthLog.error(TAG, "태그가 Tag_UserName이 아님");
                throw new AuthException("태그가 Tag_UserName이 아님");
            }

            //------------------------------------
            // [Tag_UserName] - TAGID & LEN & VALUE::::
            //------------------------------------
            length = TLVHelper.getLength(tlv, currIdx + 2);
            // The user name's length comes from its own header, so the key handle tag is expected
            // directly after its value.
            info.setUserName(TLVHelper.getValue(tlv, currIdx + 4, length));

            currIdx += length + 4;

            //Tag_KeyHandle 아닌 경우 예외처리
            tagId = TLVHelper.getTag(tlv, currIdx);
            if (tagId != Tags.Tag_KeyHandle) {
                FAuthLog.error(TAG, "태그가 Tag_KeyHandle이 아님");
                throw new AuthException("태그가 Tag_KeyHandle이 아님");
            }

            //------------------------------------
            // [Tag_KeyHandle] - TAGID & LEN & VALUE::::
            //------------------------------------
            length = TLVHelper.getLength(tlv, currIdx + 2);
            info.setKeyHandle(TLVHelper.getValue(tlv, currIdx + 4, length));

            currIdx += (length + 4);

            // Rejects content after the key handle, such as a third inner TLV, even when the outer
            // length was consistent.
            if (currIdx != tlv.length) {
                FAuthLog.error(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
                throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
            }

            return info;

        } catch (IndexOutOfBoundsException e) {
            FAuthLog.error(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
            throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
        }
    }

    /**
     * Adds the outer 4-byte header and a 4-byte header for each inner TLV to the value lengths. A
     * 5-byte name and a 32-byte key handle give 4 + 4 + 5 + 4 + 32 = 49, so the outer length field
     * reads 45.
     */
    short calcTLVSize() throws AuthException {

        try {
            checkFieldsValid();
        } catch (AuthException e) {
            throw e;
        }

        // Tag_UserName_and_KeyHandle TAGID + Length +
        int totalTLVLength = 4+4+userName.length   // Tag_USERNAME TAGID + Length + VALUE(userNameLength)
                +4+keyHandle.length;  // Tag_KEYHANDLE TAGID + Length + VALUE(keyLength)

        return (short)totalTLVLength;
    }

    /**
     * Empty arrays pass; only null is refused.
     */
    boolean checkFieldsValid() throws AuthException {
        if(userName == null) {
            FAuthLog.error(TAG, "userName이 null임");
            throw new AuthException("userName이 null임");
        }

        if(keyHandle == null) {
            FAuthLog.error(TAG, "keyHandle이 null임");
            throw new AuthException("keyHandle이 null임");
        }

        return true;
    }

    public byte[] encode() throws AuthException {

        try {

            int totalTLVLength = calcTLVSize();

            int arrayIdx = 0;

            byte[] tlvBytes = new byte[totalTLVLength];

            // [Tag_UserName_and_KeyHandle] - TAGID & LEN 정보 설정하기
            TLVHelper.setTag(Tags.Tag_UserName_and_KeyHandle, tlvBytes, arrayIdx + 0);
            // The outer length covers only the two inner TLVs, not its own 4-byte header.
            TLVHelper.setLength((short) (totalTLVLength - 4), tlvBytes, arrayIdx + 2);
            arrayIdx += 4;

            // [Tag_UserName] - TAGID & LEN & VALUE 설정하기
            TLVHelper.setTag(Tags.Tag_UserName, tlvBytes, arrayIdx + 0);
            TLVHelper.setLength((short) userName.length, tlvBytes, arrayIdx + 2);
            TLVHelper.setValue(userName, tlvBytes, arrayIdx + 4);
            arrayIdx += 4 + userName.length;

            //[Tag_KeyHandle] - TAGID & LEN & VALUE 설정하기
            TLVHelper.setTag(Tags.Tag_KeyHandle, tlvBytes, arrayIdx + 0);
            TLVHelper.setLength((short) keyHandle.length, tlvBytes, arrayIdx + 2);
            TLVHelper.setValue(keyHandle, tlvBytes, arrayIdx + 4);
            arrayIdx += 4 + keyHandle.length;

            // With the size computed just above, this check catches calcTLVSize and the writing
            // steps drifting apart.
            if (arrayIdx != tlvBytes.length) {
                FAuthLog.error(TAG, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
                throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
            }

            return tlvBytes;
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range write is reported as an AuthException, so callers see one exception
            // type for every encoding failure.
            FAuthLog.error(TAG, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
            throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
        }

    }


    /**
     * Compare with another UserNameKeyHandle
     */
    public boolean equal(UserNameKeyHandle rhs){
        // Compares both byte arrays through FIDODebug.equal; a null argument is never equal.
        if(rhs == null)
            return false;
        if(!FIDODebug.equal(userName, rhs.getUserName()))
            return false;
        if(!FIDODebug.equal(keyHandle, rhs.getKeyHandle()))
            return false;

        return true;
    }
    
    @Override
    public String toString() {
        // Arrays are printed element by element, so byte contents appear in logs.
        return "UserNameKeyHandle [" +
               "userName=" + Arrays.toString(userName) +
               ", keyHandle=" + Arrays.toString(keyHandle) +
               "]";
    }
}
