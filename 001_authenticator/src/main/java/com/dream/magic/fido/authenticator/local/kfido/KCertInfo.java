/*
 * Loads a signing certificate and encrypted private key, plus an optional key-management pair,
 * either from fixed file names in a directory or from binary fields of a command, and prepares
 * them for registration. parseKCertInfo must run first to fill the byte-array fields.
 * verfiySignPriKey then decrypts the signing key with a password and stores the parsed pair in a
 * lazily created KRegCert. setEncPriKey adds the private key encrypted under a biometric secret
 * and an optional PIN to that same KRegCert, which getKRegCert hands out. Results are short codes
 * rather than exceptions.
 */
package com.dream.magic.fido.authenticator.local.kfido;

import android.content.Context;

import com.dream.magic.fido.authenticator.common.auth.command.KCertificateCmd;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificate;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dreamsecurity.jcaos.exception.AlgorithmException;
import com.dreamsecurity.jcaos.exception.ConfirmPasswordException;
import com.dreamsecurity.jcaos.exception.NoSuchModeException;
import com.dreamsecurity.jcaos.exception.ParsingException;
import com.dreamsecurity.jcaos.pkcs.PKCS8;
import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;

import javax.crypto.NoSuchPaddingException;

public class KCertInfo {

    /**
     * Codes returned by parseKCertInfo and verfiySignPriKey; 0 means success.
     */
    public static final short KCERT_SUCCESS = 0x0000;
    public static final short KCERT_ERROR_NOT_EXIST_CERT = 1001;
    public static final short KCERT_ERROR_CONVERT_CERT = 1002;
    public static final short KCERT_ERROR_VERIFY_PW = 1003;
    public static final short KCERT_ERROR_VERIFY_BIO = 1004;
    public static final short KCERT_ERROR_UNKWON_VALUE = 9999;

    private final String INVAILD_PASSWORD = "private key decoding failed. please check password.";

    /**
     * Raw bytes as read or received; they stay null until parseKCertInfo or setAuth_SignCert
     * assigns them.
     */
    private byte[] baSignCert = null; // 서명용 인증서
    private byte[] baSignPri = null; // 서명용 개인키
    private byte[] baKmCert = null; // 암호화용 인증서
    private byte[] baKmPri = null; // 암호화용 개인키
    /**
     * Delivery type from the last parse: 1 means directory path, 2 means binary fields.
     */
    private short kCertDeliType = 0;
    private Context mContext = null;
    /**
     * Created on first use by verfiySignPriKey or setEncPriKey and shared by both, so the two
     * calls fill one object.
     */
    private KRegCert kReg = null;

    public KCertInfo(Context context) {
        mContext = context;
    }

    /**
     * Dispatches on the delivery type; any type other than 1 or 2 loads nothing and still returns
     * 0, for example type 3 gives KCERT_SUCCESS.
     */
    public short parseKCertInfo(KCertificateCmd mKCertificateCmd) {

        short errorCode = 0;
        kCertDeliType = mKCertificateCmd.getDeliveryType();

        switch (kCertDeliType) {

            case 1: // 인증서 경로
                // Path bytes are turned into a String with the platform default charset.
                String certPath = new String(mKCertificateCmd.getCertPath());
                errorCode = setPathCertPair(certPath);
                break;

            case 2: // 인증서 바이너리
                errorCode = setBinaryCertPair(mKCertificateCmd);
                break;

            default:
                break;

        }

        return errorCode;
    }

    /**
     * Returns null both when no bytes are set and when parsing throws IOException, which is only
     * printed.
     */
    public X509Certificate getSignCert() {
        X509Certificate cert = null;
        try {
            if (baSignCert != null) {
                cert = X509Certificate.getInstance(baSignCert);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cert;
    }

    private X509Certificate getKmCert() {
        X509Certificate cert = null;
        try {
            if (baKmCert != null) {
                cert = X509Certificate.getInstance(baKmCert);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cert;
    }

    /**
     * baKey is the password that decrypts the PKCS#8-encrypted baSignPri. A wrong password
     * surfaces as ConfirmPasswordException and gives 1003, while every other listed crypto or
     * parse failure gives 1001.
     */
    public short verfiySignPriKey(byte[] baKey) {

        try {
            if (kReg == null) {
                FAuthLog.debug(KCertInfo.class.getName(), "Reg관련 최초 생성");
                kReg = new KRegCert();
            }

            PKCS8 pkcs8 = new PKCS8(baKey);
            PKCS8PrivateKeyInfo priKey = pkcs8.decrypt(baSignPri);

            X509Certificate kCertSign = getSignCert();
            // Separates absent certificate bytes, which are allowed through as a null certificate,
            // from bytes that are present but fail to parse, which give 1001.
            if (kCertSign == null && baSignCert != null) {
                return KCERT_ERROR_NOT_EXIST_CERT;
            }
            X509Certificate kCertKm = getKmCert();

            // Overwrites any pair stored by an earlier call; the key-management certificate may be
            // null here.
            kReg.setSGCertPair(kCertSign, priKey, kCertKm);

        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException | InvalidAlgorithmParameterException | IOException | ParsingException | AlgorithmException | NoSuchModeException e) {
            return KCERT_ERROR_NOT_EXIST_CERT;
        } catch (ConfirmPasswordException pe) {
            return KCERT_ERROR_VERIFY_PW;
        }

        return KCERT_SUCCESS;
    }

    /**
     * Derives a secret from biometric data and a random value by delegating through KCertUtil to
     * AuthCore.
     */
    public byte[] setBioSerectKey(byte[] baBioBigDate, byte[] baRandom) {
        KCertUtil kcUtill = new KCertUtil(mContext);
        byte[] bioSecretKey = kcUtill.getBioSecretKey(baBioBigDate, baRandom);
        return bioSecretKey;
    }

    /**
     * Encrypts prikey under the biometric secret, and also under the PIN only when baPin is
     * non-null, otherwise the PIN copy stays null. A null result throws before setEncKeys, so
     * KRegCert keeps its previous encrypted keys.
     */
    public void setEncPriKey(byte[] baBioSecret, byte[] baPin, PrivateKey prikey, byte[] baRandom) throws Exception {
        KCertUtil kcUtill = new KCertUtil(mContext);

        if (kReg == null) {
            FAuthLog.debug(KCertInfo.class.getName(), "Reg관련 재 생성!!! 값을 빼오기위해서만 사용");
            kReg = new KRegCert();
        }
        byte[] enBioKey = kcUtill.getSecretPriKey(baBioSecret, prikey, baRandom);
        byte[] enPinKey = null;

        if (enBioKey == null) {
            throw new Exception("Error BIO PrivateKey Encrypt");
        }
        if (baPin != null) {
            enPinKey = kcUtill.getSecretPriKey(baPin, prikey, baRandom);
            if (enPinKey == null) {
                throw new Exception("Error PW PrivateKey Encrypt");
            }
        }
        kReg.setEncKeys(enBioKey, enPinKey);
    }

    public KRegCert getKRegCert() {
        return kReg;
    }

    /**
     * Replaces only the signing certificate bytes; the key fields keep their current values.
     */
    public void setAuth_SignCert(byte[] signCert) {
        baSignCert = signCert;
    }

    /**
     * Copies the four fields without checking them and always reports success, even when some are
     * null.
     */
    private short setBinaryCertPair(KCertificateCmd mKCertificateCmd) {
        baSignCert = mKCertificateCmd.getSignCert();
        baSignPri = mKCertificateCmd.getSignPri();
        baKmCert = mKCertificateCmd.getKmCert();
        baKmPri = mKCertificateCmd.getKmPri();
        return KCERT_SUCCESS;
    }

    /**
     * Strips one trailing slash and appends fixed names, so "/data/certs/" gives
     * "/data/certs/signCert.der". The signing pair must both exist or the result is 1001. The
     * key-management pair is read only when both its files exist; otherwise its fields keep
     * earlier values. Any read exception also gives 1001.
     */
    private short setPathCertPair(String certPath) {
        int errorCode = KCERT_SUCCESS;

        if (certPath.endsWith("/")) {
            certPath = certPath.substring(0, certPath.length() - 1);
        }

        try {
            String strSignCert = certPath + "/" + "signCert.der";
            String strSignPri = certPath + "/" + "signPri.key";
            String strKmCert = certPath + "/" + "kmCert.der";
            String strKmPri = certPath + "/" + "kmPri.key";

            if (checkFile(strSignCert) && checkFile(strSignPri)) {
                baSignCert = KCertUtil.readBytes(strSignCert);
                baSignPri = KCertUtil.readBytes(strSignPri);

                if (checkFile(strKmCert) && checkFile(strKmPri)) {
                    baKmCert = KCertUtil.readBytes(strKmCert);
                    baKmPri = KCertUtil.readBytes(strKmPri);
                }
            } else {
                errorCode = KCERT_ERROR_NOT_EXIST_CERT;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = KCERT_ERROR_NOT_EXIST_CERT;
        }

        return (short) errorCode;
    }

    /**
     * True only for an existing regular file, so a directory of that name gives false.
     */
    private boolean checkFile(String filePath) {
        boolean bReturn = false;

        try {
            File file = new File(filePath);
            if (file.isFile()) {
                bReturn = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bReturn;
    }

    /**
     * Reads from a KCertificate message instead of the instance fields. Type 1 reads signCert.der
     * under the path and returns null if it is missing, type 2 Base64URL-decodes the certificate
     * string, and other types give null.
     */
    public byte[] getSignCert(KCertificate mKCert) throws IOException {
        byte[] baCertificate = null;

        short deliType = mKCert.getDeliveryType();
        switch (deliType) {
            case 1: // 인증서 경로
                String certPath = mKCert.getCertPath();

                if (certPath.endsWith("/")) {
                    certPath = certPath.substring(0, certPath.length() - 1);
                }

                certPath += "/" + "signCert.der";
                if (checkFile(certPath)) {
                    baCertificate = KCertUtil.readBytes(certPath);
                }
                break;

            case 2: // 인증서 바이너리
                String strCertificate = mKCert.getSignCert();
                baCertificate = Base64URLHelper.decode(strCertificate);
                break;

            default:
                break;
        }

        return baCertificate;
    }

    /**
     * Returns null when getSignCert(KCertificate) produced no bytes; a parse error propagates as
     * IOException.
     */
    public X509Certificate getKCertSignCert(KCertificate mKCert) throws IOException {
        byte[] baCert = getSignCert(mKCert);
        X509Certificate signCert = null;
        if (baCert != null) {
            signCert = X509Certificate.getInstance(baCert);
        }
        return signCert;
    }
}
