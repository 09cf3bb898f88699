/*
 * Converts a UAF sign command between its TLV byte form and a SignCmd object that holds the parsed
 * fields. decode walks the buffer once with a running offset, checks each tag in a fixed order and
 * fills fields through the setters. It throws AuthException on an unexpected tag, a length
 * mismatch or a read past the end. encode writes the same fields back in the same order into a
 * buffer sized in advance by calcTLVSize, which first runs checkFieldsValid so the mandatory
 * fields are present. Extensions whose IDs match known strings are also copied into side fields
 * that callers read through the CMD getters, and encode never writes those side fields.
 */
package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.asm.command.Extension;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.ByteHelper;
import com.dream.magic.fido.uaf.util.FIDODebug;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each element is a two-byte tag, a two-byte length and the value. The order is: index, optional
 * app ID, final challenge, optional transaction content, key handle access token, optional user
 * verify token, key handles, then extensions.
 */
public class SignCmd {
    private static final String TAG = SignCmd.class.getSimpleName();
    /**
     * Boxed so that null can mean not set. checkFieldsValid rejects null, and
     * getAuthenticatorIndex unboxes it, so reading it while unset throws NullPointerException.
     */
    private Byte authenticatorIndex;
    private byte[] appId;
    private byte[] finalChallenge;
    private byte[] transactionContent;
    private byte[] kHAccessToken;
    private byte[] userVerifyToken;
    /**
     * Null when the command carries no key handle elements; decode builds it only from consecutive
     * Tag_KeyHandle elements.
     */
    private byte[][] keyHandles;
    /**
     * Holds every decoded or set extension, including those whose ID matches none of the known
     * strings; encode writes all of them.
     */
    private ExtensionCmd[] extCmds;

    /**
     * Filled by decode from extensions with matching IDs, or through the CMD setters; calcTLVSize,
     * encode and equal never read them.
     */
    private ArrayList<byte[]> m_TBSData = null;
    private byte[] m_UserSignCert = null;
    private byte[] m_KMServerCert = null;
    private byte[] m_Crypto_Algorithm = null;
    private byte[] m_ReqPrivateRandom = null;

    /**
     * Returns a new SignCmd or throws AuthException, never null. Input that ends right after the
     * access token, or right after the user verify token, is accepted with key handles left null.
     */
    public static SignCmd decode(byte[] tlvSignCmd) throws AuthException {
        FAuthLog.debug(TAG, "[SignCmd] call decode");

        try {
            SignCmd sCmd = new SignCmd();
            short len, tag;
            int offset = 0;

            // A null buffer throws an AuthException with no message, unlike the other checks.
            if (tlvSignCmd == null) {
                FAuthLog.error(TAG, "디코딩할 TLV가 null임");
                throw new AuthException();
            }

            // Tag_UAFV1_Sign_Cmd
            tag = TLVHelper.getTag(tlvSignCmd, offset);
            if (tag != Tags.Tag_UAFV1_Sign_Cmd) {
                FAuthLog.error(TAG, "첫번째 태그가 Tag_UAFV1_Sign_Cmd가 아님");
                throw new AuthException("첫번째 태그가 Tag_UAFV1_Sign_Cmd가 아님");
            }

            // Length[Tag_UAFV1_Sign_Cmd]
            len = TLVHelper.getLength(tlvSignCmd, offset + 2);
            // The outer length covers everything after its own four-byte header, so a 100-byte
            // buffer must declare 96; any trailing or missing byte is rejected here.
            if (len + 4 != tlvSignCmd.length) {
                FAuthLog.error(TAG, "TLV의 길이 필드 값이 잘 못됨");
                throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
            }

            // Skips the outer tag and length; from here offset points at the next element's tag.
            offset += 4;

            // Tag_Authenticator_Index
            tag = TLVHelper.getTag(tlvSignCmd, offset);
            if (tag != Tags.Tag_Authenticator_Index) {
                FAuthLog.error(TAG, "태그가 Tag_Authenticator_Index가 아님");
                throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
            }

            // Length[Tag_Authenticator_Index]
            len = TLVHelper.getTag(tlvSignCmd, offset + 2);
            if (len != 1) {
                FAuthLog.error(TAG, "Authenticator Index 길이가 1이 아님");
                throw new AuthException("Authenticator Index 길이가 1이 아님");
            }

            // Value[Tag_Auhtenticator_Index]
            sCmd.setAuthenticatorIndex(tlvSignCmd[offset + 4]);

            // For the index this advances offset by 5.
            offset += (4 + len);

            // (Tag_AppID)
            tag = TLVHelper.getTag(tlvSignCmd, offset);
            // Optional element. If it is absent, the tag just read is reused as the candidate
            // final challenge tag. Its length is not compared with the bytes that remain.
            if (tag == Tags.Tag_AppId) {
                len = TLVHelper.getTag(tlvSignCmd, offset + 2);
                sCmd.setAppId(TLVHelper.getValue(tlvSignCmd, offset + 4, len));

                // Each element advances offset by its four header bytes plus the value length, so
                // a 20-byte app ID moves it by 24.
                offset += len + 4;
                tag = TLVHelper.getTag(tlvSignCmd, offset);
            }

            // Tag_Final_Challenge
            if (tag != Registry.Tag_Final_Challenge) {
                FAuthLog.error(TAG, "태그가 Tag_Final_Challenge가 아님");
                throw new AuthException("태그가 Tag_Final_Challenge가 아님");
            }

            len = TLVHelper.getTag(tlvSignCmd, offset + 2);
            sCmd.setFinalChallenge(TLVHelper.getValue(tlvSignCmd, offset + 4, len));

            offset += len + 4;

            // (Tag_Transaction_Content)
            tag = TLVHelper.getTag(tlvSignCmd, offset);

            // Optional, handled the same way as the app ID.
            if (tag == Tags.Tag_Transaction_Content) {
                len = TLVHelper.getTag(tlvSignCmd, offset + 2);
                sCmd.setTransactionContent(TLVHelper.getValue(tlvSignCmd, offset + 4, len));

                offset += len + 4;
                tag = TLVHelper.getTag(tlvSignCmd, offset);
            }

            // Tag_KeyHandle_Access_Token
            if (tag != Tags.Tag_KeyHandle_Access_Token) {
                FAuthLog.error(TAG, "태그가 Tag_KeyHandle_Access_Token가 아님");
                throw new AuthException("태그가 Tag_KeyHandle_Access_Token가 아님");
            }

            len = TLVHelper.getTag(tlvSignCmd, offset + 2);
            sCmd.setKHAccessToken(TLVHelper.getValue(tlvSignCmd, offset + 4, len));

            offset += len + 4;
            // Ending here is valid, and both the user verify token and the key handles are set to
            // null explicitly.
            if (offset == tlvSignCmd.length) {
                FAuthLog.debug(TAG, "[SignCmd] decode >> call setUserVerifyToken  null");
                sCmd.setUserVerifyToken(null);
                sCmd.setKeyHandles(null);
                return sCmd;
            }

            // (user verify token)
            tag = TLVHelper.getTag(tlvSignCmd, offset);
            // Optional. If the token is the last element, decoding stops with no key handles.
            if (tag == Tags.Tag_UserVerify_Token) {
                len = TLVHelper.getTag(tlvSignCmd, offset + 2);
                FAuthLog.debug(TAG, "[SignCmd] decode >> call setUserVerifyToken  : " + len + " bytes");
                sCmd.setUserVerifyToken(TLVHelper.getValue(tlvSignCmd, offset + 4, len));

                offset += len + 4;
                if (offset == tlvSignCmd.length) {
                    sCmd.setKeyHandles(null);
                    return sCmd;
                }
                tag = TLVHelper.getTag(tlvSignCmd, offset);
            }

            // Tag_KeyHandle
            if (tag == Tags.Tag_KeyHandle) {
                ArrayList<byte[]> kNames = new ArrayList<byte[]>();

                // Collects consecutive key handle elements. The loop stops at the end of the
                // buffer or at the first other tag, which is then parsed as an extension. Here the
                // length is read with getLength.
                while (true) {
                    len = TLVHelper.getLength(tlvSignCmd, offset + 2);
                    kNames.add(ByteHelper.copyByteArray(tlvSignCmd, offset + 4, len));

                    offset += len + 4;
                    if (offset == tlvSignCmd.length) {
                        break;
                    } else {
                        tag = TLVHelper.getTag(tlvSignCmd, offset);

                        if (tag != Tags.Tag_KeyHandle) {
                            break;
                        }
                    }
                }

                // The zero-length argument only fixes the element type; toArray returns a new
                // array sized to the list.
                byte[][] tempKeyNames = new byte[0][];
                tempKeyNames = kNames.toArray(tempKeyNames);

                sCmd.setKeyHandles(tempKeyNames);

                // Any bytes left after the key handles must all be extensions.
                if (offset < tlvSignCmd.length) {
                    ArrayList<ExtensionCmd> exts = new ArrayList<ExtensionCmd>();

                    while (true) {
                        tag = TLVHelper.getTag(tlvSignCmd, offset);
                        if (!(tag == Registry.Tag_Critical_Extension || tag == Registry.Tag_Non_Critical_Extension)) {
                            FAuthLog.error(TAG, "태그가 Tag_Extesion이 아님");
                            throw new AuthException("태그가 Tag_Extesion이 아님");
                        }

                        // ExtensionCmd.decode reads the extension starting at offset, and its
                        // calcTLVSize gives the full encoded size to step over.
                        ExtensionCmd extCmd = ExtensionCmd.decode(tlvSignCmd, offset);
                        // IDs are turned into text with the platform default charset and compared
                        // ignoring case, and unmatched IDs are still kept in exts. A repeated
                        // matched ID overwrites the earlier value, so the last one wins, except
                        // TBS data, which is appended in order.
                        String strExtCmd = new String(extCmd.getIDCmd());
                        if (strExtCmd.equalsIgnoreCase("ID_KFIDO_RP_TOBE_SIGNDATA")) {
                            sCmd.setCMD_TBSData(extCmd.getDataCmd());
                        } else if (strExtCmd.equalsIgnoreCase("ID_KFIDO_SIGNCERT")) {
                            sCmd.setCMD_USERSignCert(extCmd.getDataCmd());
                        } else if (strExtCmd.equalsIgnoreCase("ID_KFIDO_CRYPTO_ALGORISM")) {
                            sCmd.setCMD_Crypto_Algorithm(extCmd.getDataCmd());
                        } else if (strExtCmd.equalsIgnoreCase("ID_KFIDO_KMCERT")) {
                            sCmd.setCMD_KMServerCert(extCmd.getDataCmd());
                        } else if (strExtCmd.equalsIgnoreCase("ID_KFIDO_REQUEST_PRIVATE_RANDOM")) {
                            sCmd.setCMD_ReqPriRandom(extCmd.getDataCmd());
                        }

                        exts.add(extCmd);

                        offset += extCmd.calcTLVSize();

                        // The tag read here is not used; the next pass rereads it at the top of
                        // the loop.
                        if (offset < tlvSignCmd.length) {
                            tag = TLVHelper.getTag(tlvSignCmd, offset);
                        }

                        // Consuming the buffer exactly ends the loop. exts holds at least one item
                        // here, so extCmds is always set on this path.
                        if (offset == tlvSignCmd.length) {
                            if (exts.size() > 0) {
                                sCmd.extCmds = new ExtensionCmd[exts.size()];
                                exts.toArray(sCmd.extCmds);
                            }
                            break;
                        }
                        // An overshoot means an extension's size claims more bytes than remain.
                        if (offset > tlvSignCmd.length) {
                            FAuthLog.error(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
                            throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
                        }
                    }
                }
            } else {
                FAuthLog.error(TAG, "태그가 Tag_KeyHandle가 아님");
                throw new AuthException("태그가 Tag_KeyHandle가 아님");
            }
            if (offset != tlvSignCmd.length) {
                FAuthLog.error(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
                throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
            }
            return sCmd;
        } catch (IndexOutOfBoundsException ioobe) {
            FAuthLog.error(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
            throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
        }
    }

    /**
     * Sums header and value sizes of every present element and throws if a mandatory field is
     * null. With a 32-byte final challenge and a 32-byte access token only, the total is 4 + 5 +
     * 36 + 36 = 81. The result is a short and the compound additions narrow silently, so totals
     * above 32767 wrap.
     */
    short calcTLVSize() throws AuthException {
        try {
            // The check runs before the sums because finalChallenge.length and
            // kHAccessToken.length would otherwise throw NullPointerException; the exception is
            // rethrown unchanged.
            checkFieldsValid();
        } catch (AuthException ae) {
            AuthException ke = ae;
            throw ke;
        }

        short res = 2 /* Tag field’s size */ + 2 /* Length field’s size */
                + 2 /* Tag_Authenticator_Index Tag field’s size */ + 2 /* Length field’s size */ + 1 /* Value[Tag_Authenticator_Index] field’s size */;
        if (appId != null) {
            res += (2 /* Tag field’s size */ + 2 /* Length field’s size */ + appId.length);
        }

        res += (2 /* Tag field’s size */ + 2 /* Length field’s size */ + finalChallenge.length /* (Value[Tag_Final_Challenge][]) field’s size */);
        if (transactionContent != null) {
            res += (2 /* Tag field’s size */ + 2 /* Length field’s size */ + transactionContent.length /* (Tag_Transaction_Content) field’s size */);
        }

        res += (2 /* Tag field’s size */ + 2 /* Length field’s size */ + kHAccessToken.length /* Value[Tag_KeyHandle_Access_Token] field’s size */);
        if (userVerifyToken != null) {
            res += (2 /* Tag field’s size */ + 2 /* Length field’s size */ + userVerifyToken.length);
        }

        if (keyHandles != null) {
            for (int i = 0; i < keyHandles.length; ++i /* iteration */) {
                res += (2 + 2 + keyHandles[i].length);
            }
        }

        // Each extension counts an outer header plus two inner elements, the ID and the data: 12
        // bytes plus their lengths. A 10-byte ID with 20 bytes of data gives 42.
        if (extCmds != null) {
            for (int i = 0; i < extCmds.length; ++i /* iteration */) {
                res += (2 + 2);
                res += (2 + 2 + extCmds[i].getIDCmd().length);
                res += (2 + 2 + extCmds[i].getDataCmd().length);
            }
        }
        return res;
    }

    /**
     * Returns true or throws. App ID, transaction content, user verify token, key handles and
     * extensions are optional.
     */
    boolean checkFieldsValid() throws AuthException {
        if (authenticatorIndex == null) {
            FAuthLog.error(TAG, "authenticatorInfo가 null임");
            throw new AuthException("authenticatorInfo가 null임");
        }
        if (finalChallenge == null) {
            FAuthLog.error(TAG, "finalChallenge가 null임");
            throw new AuthException("finalChallenge가 null임");
        }
        if (kHAccessToken == null) {
            FAuthLog.error(TAG, "kHAccessToken가 null임");
            throw new AuthException("kHAccessToken가 null임");
        }
        return true;
    }

    /**
     * Writes the elements in the order decode reads them into a buffer of exactly calcTLVSize
     * bytes.
     */
    public byte[] encode() throws AuthException
    {
        try {
            short tlvSize_SignCmd = calcTLVSize();
            byte[] buf_SignCmd = new byte[tlvSize_SignCmd];
            short len = 0;
            int offset = 0;

            // Tag_UAFV1_Sign_Cmd
            TLVHelper.setTag(Tags.Tag_UAFV1_Sign_Cmd, buf_SignCmd, offset);
            // The outer length excludes the outer header, so a total of 81 writes 77.
            TLVHelper.setLength((short) (tlvSize_SignCmd - (2 + 2)), buf_SignCmd, offset + 2);
            offset += (2 + 2);

            // Tag_Authenticator_Index
            len = 1;
            TLVHelper.setTag(Tags.Tag_Authenticator_Index, buf_SignCmd, offset);
            TLVHelper.setLength(len, buf_SignCmd, offset + 2);
            // Unboxes the index; calcTLVSize has already rejected null.
            buf_SignCmd[offset + 2 + 2] = authenticatorIndex;

            offset += 2 + 2 + len;

            // Tag is not an array Structure (AppID)
            if (appId != null) {
                TLVHelper.setTag(Tags.Tag_AppId, buf_SignCmd, offset);
                TLVHelper.setLength((short) appId.length, buf_SignCmd, offset + 2);
                TLVHelper.setValue(appId, buf_SignCmd, offset + 4);

                offset += 2 + 2 + appId.length;
            }

            // Tag_Final_Challenge
            TLVHelper.setTag(Registry.Tag_Final_Challenge, buf_SignCmd, offset);
            TLVHelper.setLength((short) finalChallenge.length, buf_SignCmd, offset + 2);
            TLVHelper.setValue(finalChallenge, buf_SignCmd, offset + 4);

            offset += 2 + 2 + finalChallenge.length;;

            // Tag is not an array Structure (Transaction Content)
            if (transactionContent != null) {
                TLVHelper.setTag(Tags.Tag_Transaction_Content, buf_SignCmd, offset);
                TLVHelper.setLength((short) transactionContent.length, buf_SignCmd, offset + 2);
                TLVHelper.setValue(transactionContent, buf_SignCmd, offset + 4);

                offset += 2 + 2 + transactionContent.length;
            }

            // Tag_KeyHandle_Access_Token
            TLVHelper.setTag(Tags.Tag_KeyHandle_Access_Token, buf_SignCmd, offset);
            TLVHelper.setLength((short) kHAccessToken.length, buf_SignCmd, offset + 2);
            TLVHelper.setValue(kHAccessToken, buf_SignCmd, offset + 4);

            offset += 2 + 2 + kHAccessToken.length;

            // Tag is not array structure (user verify token)
            if (userVerifyToken != null) {
                TLVHelper.setTag(Tags.Tag_UserVerify_Token, buf_SignCmd, offset);
                TLVHelper.setLength((short) userVerifyToken.length, buf_SignCmd, offset + 2);
                TLVHelper.setValue(userVerifyToken, buf_SignCmd, offset + 4);

                offset += 2 + 2 + userVerifyToken.length;
            }


            // Tag_KeyHandle
            if (keyHandles != null) {
                for (int i = 0; i < keyHandles.length; ++i) {
                    TLVHelper.setTag(Tags.Tag_KeyHandle, buf_SignCmd, offset);
                    TLVHelper.setLength((short) keyHandles[i].length, buf_SignCmd, offset + 2);
                    TLVHelper.setValue(keyHandles[i], buf_SignCmd, offset + 4);

                    offset += 2 + 2 + keyHandles[i].length;
                }
            }

            // Extension bytes come pre-encoded from ExtensionCmd.encode and are copied whole.
            if (extCmds != null) {
                for (int i = 0; i < extCmds.length; ++i) {
                    byte[] buf_ExtensionCmd = extCmds[i].encode();
                    TLVHelper.setValue(buf_ExtensionCmd, buf_SignCmd, offset);

                    offset += buf_ExtensionCmd.length;
                }
            }

            // Detects a total that falls short of the size calcTLVSize reserved, for example an
            // extension whose encoding is smaller than its 12-byte-plus-lengths estimate.
            if (offset != buf_SignCmd.length) {
                FAuthLog.error(TAG, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
                throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
            }

            return buf_SignCmd;
        } catch (IndexOutOfBoundsException ex) {
            FAuthLog.error(TAG, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
            throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
        }
    }

    /**
     * Compares fields with FIDODebug.equal and ignores extensions and the side fields filled from
     * extension IDs. The other command's index is unboxed by getAuthenticatorIndex, so a null
     * index there throws NullPointerException.
     */
    public boolean equal(SignCmd otherCmd) {
        if (otherCmd == null) {
            return false;
        }

        if (!FIDODebug.equal(appId, otherCmd.getAppId())) {
            return false;
        }

        if (!FIDODebug.equal(authenticatorIndex, Byte.valueOf(otherCmd.getAuthenticatorIndex()))) {
            return false;
        }

        if (!FIDODebug.equal(finalChallenge, otherCmd.getFinalChallenge())) {
            return false;
        }

        if (!FIDODebug.equal(kHAccessToken, otherCmd.getKHAccessToken())) {
            return false;
        }

        if (!FIDODebug.equal(transactionContent, otherCmd.getTransactionContent())) {
            return false;
        }

        if (!FIDODebug.equal(userVerifyToken, otherCmd.getUserVerifyToken())) {
            return false;
        }

        if (!FIDODebug.equal(keyHandles, otherCmd.getKeyHandles())) {
            return false;
        }

        return true;
    }

    public byte[] getAppId() {
        return this.appId;
    }

    public byte getAuthenticatorIndex() {
        return this.authenticatorIndex;
    }

    public byte[] getFinalChallenge() {
        return this.finalChallenge;
    }

    public byte[][] getKeyHandles() {
        return this.keyHandles;
    }

    public byte[] getKHAccessToken() {
        return this.kHAccessToken;
    }

    public byte[] getTransactionContent() {
        return this.transactionContent;
    }

    public byte[] getUserVerifyToken() {
        if (userVerifyToken != null) {
            FAuthLog.debug(TAG, "[SignCmd] getUserVerifyToken is " + userVerifyToken.length + " bytes");
        } else {
            FAuthLog.debug(TAG, "[SignCmd] getUserVerifyToken is  null");
        }
        return this.userVerifyToken;
    }

    /**
     * Counts 2 bytes per handle plus its length, not the 4-byte header used by calcTLVSize. Two
     * 32-byte handles give 68, and null gives 0. The sum is narrowed to short.
     */
    public short getValueLength_KeyHandles() {
        int res = 0;
        if (keyHandles != null) {
            for (int i = 0; i < keyHandles.length; ++i) {
                res += 2 + keyHandles[i].length;
            }
        }

        return (short) res;
    }

    public ExtensionCmd[] getExtensionCmd() {
        return this.extCmds;
    }

    public void setAppId(byte[] appId) {
        this.appId = appId;
    }

    public void setAuthenticatorIndex(Byte authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public void setFinalChallenge(byte[] finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    public void setKeyHandles(byte[][] keyHandles) {
        this.keyHandles = keyHandles;
    }

    public void setKHAccessToken(byte[] kHAccessToken) {
        this.kHAccessToken = kHAccessToken;
    }

    public void setTransactionContent(byte[] transactionContent) {
        this.transactionContent = transactionContent;
    }

    /**
     * Null is accepted and means no token; only the length is logged, never the content.
     */
    public void setUserVerifyToken(byte[] userVerifyToken) {
        if (userVerifyToken != null) {
            FAuthLog.debug(TAG, "[SignCmd] setUserVerifyToken is " + userVerifyToken.length + " bytes");
        } else {
            FAuthLog.debug(TAG, "[SignCmd] setUserVerifyToken is  null");
        }
        this.userVerifyToken = userVerifyToken;
    }

    /**
     * Keeps only the Extension items that ExtensionCmd.setExtension accepts. If none are accepted,
     * or exts is null, the earlier extCmds value stays.
     */
    public void setExtension(Extension[] exts) throws AuthException {
        if (exts != null) {
            ArrayList<ExtensionCmd> extCmds = new ArrayList<ExtensionCmd>();
            for (int i = 0; i < exts.length; ++i) {
                ExtensionCmd extCmd = new ExtensionCmd();

                if (extCmd.setExtension(exts[i])) {
                    extCmds.add(extCmd);
                }
            }
            if (extCmds.size() > 0) {
                this.extCmds = new ExtensionCmd[extCmds.size()];
                extCmds.toArray(this.extCmds);
            }
        }
    }

    /**
     * Appends rather than replaces, so each TBS extension in a command adds one entry in decode
     * order.
     */
    public void setCMD_TBSData(byte[] TBSData) {
        if (m_TBSData == null) {
            m_TBSData = new ArrayList<byte[]>();
        }
        m_TBSData.add(TBSData);
    }

    public ArrayList<byte[]> getCMDTBSData() {
        return m_TBSData;
    }

    public void setCMD_USERSignCert(byte[] UserSignCert) {
        m_UserSignCert = UserSignCert;
    }

    public byte[] getUserSignCert() {
        return m_UserSignCert;
    }

    public void setCMD_KMServerCert(byte[] KMServerCert) {
        m_KMServerCert = KMServerCert;
    }

    public byte[] getKMServerCert() {
        return m_KMServerCert;
    }

    public void setCMD_Crypto_Algorithm(byte[] Crypto_Algorithm) {
        m_Crypto_Algorithm = Crypto_Algorithm;
    }

    /**
     * Falls back to "SEED" when no algorithm extension was decoded; otherwise the bytes become
     * text with the platform default charset.
     */
    public String getCrypto_Algorithm() {
        if (m_Crypto_Algorithm == null) return "SEED";
        else return new String(m_Crypto_Algorithm);
    }

    public void setCMD_ReqPriRandom(byte[] ReqPrivateRandom) {
        m_ReqPrivateRandom = ReqPrivateRandom;
    }

    /**
     * True only when the first byte is nonzero. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean getReqPriRandom() {
        if (m_ReqPrivateRandom == null) return false;

        if (m_ReqPrivateRandom[0] == 0x00) {
            return false;
        }
        return true;
    }

    /**
     * Side fields are left out. Key handles print through Arrays.toString, so each inner byte
     * array shows as an object reference rather than its bytes.
     */
    @Override
    public String toString() {
        return "SignCmd [authenticatorIndex=" + authenticatorIndex + ", appId="
                + Arrays.toString(appId) + ", finalChallenge=" + Arrays.toString(finalChallenge)
                + ", transactionContent=" + Arrays.toString(transactionContent)
                + ", kHAccessToken=" + Arrays.toString(kHAccessToken) + ", userVerifyToken="
                + Arrays.toString(userVerifyToken) + ", keyHandles=" + Arrays.toString(keyHandles)
                + ", extCmds=" + Arrays.toString(extCmds) + "]";
    }
}
