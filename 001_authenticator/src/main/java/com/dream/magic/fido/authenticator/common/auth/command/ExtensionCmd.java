package com.dream.magic.fido.authenticator.common.auth.command;

import com.dream.magic.fido.authenticator.common.asm.command.Extension;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificate;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
 * A complex data type consisting of the Extension TLV tags and value fields
 *
 */
public class ExtensionCmd {

    private final static String TAG = KCertificateCmd.class.getSimpleName();

    private short tagCmd; // Tag_extension
    private byte[] idCmd; // ID_EXTENSION
    private byte[] dataCmd; // RAW_DATA_EXTENSION

    /**
     * Decodes from the byte array contains Extension TLV. Decodes Extension TLV starting from position {@code offset}. And decodes it to the Extension complex data type.
     *
     * @param data Byte array to decode. Not {@code null}.
     * @param offset Start position to decode from {@code data}
     * @return {@code ExtensionCmd} instance which is decoded from {@code data}
     * @throws AuthException Invalid TLV encode, invalid length field, access outside of index, or the data to decode is {@code null}.
     */
    public static ExtensionCmd decode(byte[] data, int offset) throws AuthException {
        try {
            ExtensionCmd e = new ExtensionCmd();
            short tag;
            if (data == null) {
                FAuthLog.error(TAG, "디코딩할 TLV가 null임");
                throw new AuthException();
            }
            /******** Decode KExtension TAG ********/
            if (((tag = TLVHelper.getTag(data, offset)) == Registry.Tag_Critical_Extension) || (tag == Registry.Tag_Non_Critical_Extension)) {
                e.setTagCmd(tag);
            } else {
                FAuthLog.error(TAG, "태그가 Tag_Extension이 아님");
                throw new AuthException("태그가 Tag_Extension이 아님");
            }
            /******** Decode Length ********/
            short len;
            // The header is a 2-byte tag followed by a 2-byte length, so the inner TLVs start 4
            // bytes past offset.
            if ((len = TLVHelper.getLength(data, offset + 2)) + 4 <= data.length) {
                offset += 4; // Initial offset values for decoding TLV
            } else {
                FAuthLog.error(TAG, "TLV의 길이 필드 값이 잘 못됨");
                throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
            }
            /********** Decodes Extension Info **********/
            while (true) {
                final short lenExtensionID;
                if ((tag = TLVHelper.getTag(data, offset)) == Registry.Tag_Extension_Id) {
                    // The ID value starts after its own 2-byte tag and 2-byte length field. Its
                    // length is read from that field.
                    e.setIDCmd(TLVHelper.getValue(data, offset + 4, lenExtensionID = TLVHelper.getShortValue(data, offset + 2)));
                } else {
                    FAuthLog.error(TAG, "태그가 Tag_Extension_Id가 아님");
                    throw new AuthException("태그가 Tag_Extension_Id가 아님");
                }
                offset += lenExtensionID + 4; // Total Length Value: Tag Field Length + Length Field Length
                final short lenExtensionData;
                if ((tag = TLVHelper.getTag(data, offset)) == Registry.Tag_Extension_Data) {
                    // The data TLV must follow the ID TLV directly. Any other tag at this position
                    // is rejected.
                    e.setDataCmd(TLVHelper.getValue(data, offset + 4, lenExtensionData = TLVHelper.getShortValue(data, offset + 2)));
                } else {
                    FAuthLog.error(TAG, "태그가 Tag_Extension_Data가 아님");
                    throw new AuthException("태그가 Tag_Extension_Data가 아님");
                }
                offset += lenExtensionData + 4; // Total Length Value: Tag Field Length + Length Field Length
                break;
            }
            if (offset > data.length) { // Reference Matching of Decoding Buffer and Decoding TLV
                FAuthLog.error(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
                throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
            }
            return e;
        } catch (IndexOutOfBoundsException e) {
            FAuthLog.error(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
            throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
        }
    }

    /**
     * Calculates the total TLV size
     *
     * @return Total TLV size
     * @throws AuthException Null fields
     */
    public short calcTLVSize() throws AuthException {
        // Check for Fields
        try {
            checkFieldsValid();
        } catch (AuthException e) {
            throw e;
        }
        // Total TLV size: header + extensionID TLV + extensionData TLV
        return (short) (4 + (idCmd.length + 4) + (4 + dataCmd.length));
    }

    /**
     * Checks for {@code null}: {@code extensionID} and {@code extensionData}
     *
     * @return {@code true} if no fields are {@code null}
     * @throws AuthException extensionID, or extensionData is {@code null}
     */
    boolean checkFieldsValid() throws AuthException {
        // Mandatory Fields
        if (idCmd == null) {
            FAuthLog.error(TAG, "extensionID가 null임");
            throw new AuthException("extensionID가 null임");
        }
        if (dataCmd == null) {
            FAuthLog.error(TAG, "extensionData가 null임");
            throw new AuthException("extensionData가 null임");
        }
        // Never returns false. A missing field is always reported by an exception.
        return true;
    }

    /**
     * Encode KExtension complex data type to a byte array
     *
     * @return Encoded byte array
     * @throws AuthException Invalid TLV encode, or the field data to encode is {@code null}.
     */
    public byte[] encode() throws AuthException {
        try {
            final int lenTLV;
            int offset;
            /******** Check for total Length Field ********/
            final byte[] data = new byte[lenTLV = calcTLVSize()];
            /******** Encode Tag ********/
            TLVHelper.setTag(tagCmd, data, 0);
            /******** Encode Length ********/
            TLVHelper.setLength((short) (lenTLV - 4), data, 2); // Length Field Length
            /********** Encode Extension Info **********/
            // Extension ID
            TLVHelper.setTag(Registry.Tag_Extension_Id, data, offset = 4); // After the outer tag and length fields
            TLVHelper.setLength((short) idCmd.length, data, offset += 2);
            TLVHelper.setValue(idCmd, data, offset += 2);
            // Extension Datum
            // RAW_DATA_EXTENSION
            TLVHelper.setTag(Registry.Tag_Extension_Data, data, offset = offset + idCmd.length);
            TLVHelper.setLength((short) dataCmd.length, data, offset += 2);
            TLVHelper.setValue(dataCmd, data, offset += 2);
            // Here offset marks the start of the data value. Adding its length must land exactly
            // on the buffer end.
            if (offset + dataCmd.length != data.length) { // Reference Matching of Codec Buffer and Codec TLV
                FAuthLog.error(TAG, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
                throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
            }
            return data;
        } catch (IndexOutOfBoundsException e) {
            FAuthLog.error(TAG, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
            throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
        }
    }

    public short getTagCmd() {
        return tagCmd;
    }

    public byte[] getIDCmd() {
        return idCmd;
    }

    public byte[] getDataCmd() {
        return dataCmd;
    }

    public void setTagCmd(short tagCmd) {
        this.tagCmd = tagCmd;
    }

    public void setIDCmd(byte[] idCmd) {
        this.idCmd = idCmd;
    }

    public void setDataCmd(byte[] dataCmd) {
        this.dataCmd = dataCmd;
    }

    public boolean setExtension(Extension extension) throws AuthException {
        // The tag is chosen before the ID is checked, so it is set even when the ID turns out to
        // be unknown.
        if (extension.isFail_if_unknown()) {
            tagCmd = Registry.Tag_Critical_Extension;
        } else {
            tagCmd = Registry.Tag_Non_Critical_Extension;
        }
        // IDs are matched ignoring case, but they are stored exactly as given.
        if (extension.getId().equalsIgnoreCase("ID_KFIDO_CERTIFICATE")) {
            FAuthLog.debug(TAG,">> Set ID_KFIDO_CERTIFICATE >>");
            dataCmd = getDataCertificate(extension.getData());
        } else if (extension.getId().equalsIgnoreCase("ID_KFIDO_SIGNCERT")) {
            FAuthLog.debug(TAG,">> Set KFIDO_SIGNCERT >>");
            dataCmd = getAuthSignCert(extension.getData());
        } else if (extension.getId().equalsIgnoreCase("ID_KFIDO_KMCERT")) {
            FAuthLog.debug(TAG,">> Set ID_KFIDO_KMCERT >>");
            dataCmd = getDataKmCert(extension.getData());
        } else if (extension.getId().equalsIgnoreCase("ID_KFIDO_CRYPTO_ALGORISM")) {
            FAuthLog.debug(TAG, ">> Set ID_KFIDO_CRYPTO_ALGORISM >>");
            dataCmd = getDataCryptoAlgorism(extension.getData());
        } else if (extension.getId().equalsIgnoreCase("ID_KFIDO_REQUEST_PRIVATE_RANDOM")) {
            FAuthLog.debug(TAG,">> Set ID_KFIDO_REQUEST_PRIVATE_RANDOM >>");
            dataCmd = getDataRequestPrivateRandom(extension.getData());
        } else if (extension.getId().equalsIgnoreCase("ID_KFIDO_RP_TOBE_SIGNDATA")) {
            FAuthLog.debug(TAG,">> Set ID_KFIDO_RP_TOBE_SIGNDATA >>");
            dataCmd = getDataKToBeSignDataFromRPClient(extension.getData());
        } else if (extension.getId().equalsIgnoreCase("ID_KFIDO_REQ_LOCAL_OPTION")) {
            FAuthLog.debug(TAG,">> Set ID_KFIDO_REQ_LOCAL_OPTION >>");
            dataCmd = getReqLocalOption(extension.getData());
        } else {
            // Unknown IDs fail only when the tag is Tag_Critical_Extension, the fail-if-unknown tag set above. With
            // Tag_Non_Critical_Extension the method returns false and keeps the old idCmd and dataCmd, though tagCmd
            // has already been overwritten.
            if (tagCmd == Registry.Tag_Critical_Extension) {
                FAuthLog.error(TAG, "알 수 없는 id(" + extension.getId() + ")임");
                throw new AuthException("알 수 없는 id(" + extension.getId() + ")임");
            }
            return false;
        }

        // The ID is stored only after its data has been converted, so a failed conversion keeps
        // the previous ID. getBytes uses the platform default charset, the same one getExtension
        // uses to read it back.
        idCmd = extension.getId().getBytes();

        return true;
    }

    public Extension getExtension() {
        Extension extension = new Extension();
        // Any tag other than Tag_Critical_Extension maps to fail_if_unknown false.
        if (tagCmd == Registry.Tag_Critical_Extension) {
            extension.setFail_if_unknown(true);
        } else {
            extension.setFail_if_unknown(false);
        }

        extension.setId(new String(idCmd));
        // Data goes out as Base64URL of the stored bytes. For a certificate ID these are the
        // KCertificateCmd TLV bytes, not the JSON that setExtension was given.
        extension.setData(Base64URLHelper.encodeToString(dataCmd));
        return extension;
    }

    private byte[] getDataCertificate(String dataCmd) throws AuthException {
        String strDataCmd = null;
        try {
            // If the data is not valid Base64URL, the raw string itself is parsed as certificate
            // JSON instead.
            strDataCmd = new String(Base64URLHelper.decode(dataCmd), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            strDataCmd = dataCmd;
        }

        KCertificate certificate = null;
        try {
            certificate = KCertificate.fromJSON(strDataCmd);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException(e.getMessage());
        }

        KCertificateCmd certificateCmd = new KCertificateCmd();
        certificateCmd.setKCertificate(certificate);

        return certificateCmd.encode();
    }

    private byte[] getDataKmCert(String strDataCmd) throws AuthException {
        return Base64URLHelper.decode(strDataCmd);
    }

    private byte[] getDataCryptoAlgorism(String strDataCmd) throws AuthException {
        return Base64URLHelper.decode(strDataCmd);
    }

    private byte[] getDataRequestPrivateRandom(String strDataCmd) throws AuthException {
        String str = new String(Base64URLHelper.decode(strDataCmd));
        byte[] dataCmd = new byte[1];
        // Only "FALSE", in any letter case, gives 0x00. Every other decoded text gives 0x01.
        if (str.equalsIgnoreCase("FALSE") == true) {
            dataCmd[0] = 0x00;
        } else {
            dataCmd[0] = 0x01;
        }
        return dataCmd;
    }

    private byte[] getAuthSignCert(String strDataCmd) throws AuthException {
        return Base64URLHelper.decode(strDataCmd);
    }

    private byte[] getDataKToBeSignDataFromRPClient(String strDataCmd) throws AuthException {
        return Base64URLHelper.decode(strDataCmd);
    }

    private byte[] getReqLocalOption(String strDataCmd) throws AuthException {
        return Base64URLHelper.decode(strDataCmd);
    }

    @Override
    public String toString() {
        return "ExtensionCmd [Tag=" + tagCmd
                + ", ID=" + Arrays.toString(idCmd)
                + ", Data=" + Arrays.toString(dataCmd) + "]";
    }
}
