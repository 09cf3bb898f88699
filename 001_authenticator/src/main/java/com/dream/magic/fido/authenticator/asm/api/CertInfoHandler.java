/*
 * Handles two message-driven flows for a K-FIDO signing certificate passed in as JSON: reading its
 * details, and deleting the registration tied to it. A message with what 1 parses the certificate.
 * Step 2 turns its subject, issuer, validity and policy fields into a KCertificateInfo JSON
 * string, and step 3 returns that string or an error text. A message with what 10
 * Base64URL-encodes the certificate and opens transactions on both databases; step 11 finds and
 * deletes the matching key and ASM registration, and step 12 ends the transactions and replies.
 * Steps pass results through the fields resultStatus, errorMessage, signCert and signCertBase64,
 * and each step posts the next with sendEmptyMessage, so they run one after another on the
 * handler's thread.
 */
package com.dream.magic.fido.authenticator.asm.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.authenticator.common.asm.command.AuthenticatorInfo;
import com.dream.magic.fido.authenticator.common.asm.command.GetInfoOut;
import com.dream.magic.fido.authenticator.common.asm.command.Version;
import com.dream.magic.fido.authenticator.common.asm.db.ASMAuthenticator;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.local.kfido.KCertInfo;
import com.dream.magic.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificate;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificateInfo;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dreamsecurity.jcaos.x509.X509Certificate;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CertInfoHandler extends Handler {

    private static final String logTag = CertInfoHandler.class
            .getSimpleName();

    /**
     * Status sent back in the ResStatus extra: 0 on success, otherwise the code set by the failing
     * step (8000 when the certificate can't be read, 1 for later failures).
     */
    private short resultStatus = 0;
    /**
     * Text sent in place of the result when resultStatus is not 0; the delete flow sets it only
     * when the certificate can't be read.
     */
    private String errorMessage = null;
    private String certJson = null;
    /**
     * Parsed in step 1 and read in step 2; step 2 is posted only when it is non-null.
     */
    private X509Certificate signCert = null;
    /**
     * JSON of the certificate details built in step 2 and returned by step 3 when resultStatus is
     * 0.
     */
    private String certInfoJson = null;

    private Context context = null;
    private ASMProcessor processor = null;
    private ASMDBHelper asmDb = null;
    private AuthDBHelper authDb = null;
    /**
     * Base64URL form of the signing certificate bytes, set in step 10 and passed in step 11 as the
     * lookup key for the registration to delete.
     */
    private String signCertBase64 = null;

    public CertInfoHandler(Context context, String certJson, ASMProcessor processor)
    {
        this.context = context;
        this.certJson = certJson;
        this.processor = processor;
    }

    /**
     * Keeps only the year, month and day in the pattern of the second formatter, so the time of
     * day is dropped. A new SimpleDateFormat is made on each call, so no formatter state is shared
     * between calls.
     */
    private static String formatDate(Date date) {
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy년 MM월 dd일");
        String dateString = formatter.format(date);
        return dateString;
    }

    /**
     * Must be called before a message with what 10 is handled, because steps 10 to 12 use both
     * helpers; the read flow (steps 1 to 3) does not use them.
     */
    public final void setDatabases(ASMDBHelper asmDb, AuthDBHelper authDb)
    {
        this.asmDb = asmDb;
        this.authDb = authDb;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // read the signing certificate
            case 1:
                // Any failure while parsing the JSON or extracting the certificate leaves signCert
                // null, and the check below handles that as a single error case.
                try {
                    KCertificate certMessage =
                            KCertificate.fromJSON(certJson);
                    KCertInfo certInfo = new KCertInfo(context);
                    signCert = certInfo.getKCertSignCert(certMessage);
                } catch (Exception e) {
                    FAuthLog.debug(logTag, "Parse Error Exception : " + e.getMessage());
                    signCert = null;
                }

                // On failure step 2 is skipped and step 3 reports status 8000 with the error text.
                if (signCert == null) {
                    errorMessage = "Convert Error to SignCert";
                    resultStatus = 8000;
                    sendEmptyMessage(3);
                    break;
                } else {
                    sendEmptyMessage(2);
                    break;
                }

            case 2:
                // 서명 인증서 정보 JSON 형태로 변환
                try {
                    // Each field read here can throw; the catch turns any of these exceptions into
                    // status 1, and step 3 then sends errorMessage instead of JSON.
                    String subjectDN = signCert.getSubjectDN().getName();
                    String issueDN = signCert.getIssuerDN().getName();

                    String notBefore = formatDate(signCert.getNotBefore());
                    String notAfter = formatDate(signCert.getNotAfter());
                    // policy keeps only the first policy identifier, while policyIDs holds the
                    // text form of the whole certificate-policies value.
                    String policy = signCert.getCertificatePolicies().getPolicyIdentifier(0).toString();
                    String policyIDs = signCert.getCertificatePolicies().toString();

                    KCertificateInfo certificateInfo = new KCertificateInfo();
                    certificateInfo.setSubjectDN(subjectDN);
                    certificateInfo.setIssuer(issueDN);
                    certificateInfo.setValidityNotBefore(notBefore);
                    certificateInfo.setValidityNotAfter(notAfter);
                    certificateInfo.setPolicy(policy);
                    if (policyIDs != null) certificateInfo.setPolicyID(policyIDs);

                    FAuthLog.debug(logTag, "[KContext] KCertInfo : " + certificateInfo.toString());
                    certInfoJson = certificateInfo.toJSON();
                } catch (Exception e) {
                    e.printStackTrace();
                    FAuthLog.debug(logTag, "Parse Error Exception : " + e.getMessage());

                    resultStatus = 1;
                    errorMessage = "CertificateInfo Json Error";
                }

                // Step 3 runs in both outcomes; resultStatus decides what it sends.
                sendEmptyMessage(3);
                break;

            // return the certificate information
            case 3:
                // The reply always uses RESULT_OK. Success or failure travels in the ResStatus
                // extra, and ResMessage holds either the JSON or the error text.
                Intent intent = new Intent();
                intent.putExtra(KFIDOType.ResStatus, resultStatus);
                if (resultStatus == 0) {
                    intent.putExtra(KFIDOType.ResMessage, certInfoJson);
                } else
                    intent.putExtra(KFIDOType.ResMessage, errorMessage);
                processor.sendResultCallback(Activity.RESULT_OK, intent);
                break;

            case 10:
                // 인증서 고유 식별자와 매칭되는 인증자를 찾기
                // 인증자 정보를 삭제하고 지운 인증자의 고유 식별자와 매칭되는 kfido 등록정보 삭제.

                try {
                    // Certificate Json Change signCert
                    KCertificate certMessage = KCertificate.fromJSON(certJson);
                    KCertInfo certInfo = new KCertInfo(context);
                    // The raw signing certificate bytes from the certificate message are encoded
                    // to Base64URL, the form passed to the ASM database lookup in step 11.
                    signCertBase64 = Base64URLHelper.encodeToString(certInfo.getSignCert(certMessage));
                } catch (Exception e) {
                    FAuthLog.debug(logTag, "Parse Error Exception : " + e.getMessage());
                    signCertBase64 = null;
                }

                // Step 12 ends these transactions on every path.
                authDb.beginTransaction();
                asmDb.beginTransaction();
                if (signCertBase64 == null) {
                    // The delete chain reports 8000 when the certificate can't be read, and step 12
                    // sends the error text.
                    resultStatus = 8000;
                    errorMessage = "Convert Error to SignCert";
                    sendEmptyMessage(12);
                    break;
                } else {
                    sendEmptyMessage(11);
                    break;
                }

            case 11:
                // Builds the current authenticator list from the ASM database. A null list becomes
                // an empty array, so the loop below runs zero times.
                GetInfoOut getInfoOut = new GetInfoOut();

                AuthenticatorInfo[] authenticatorInfos =
                        buildAuthenticatorInfos();
                if (authenticatorInfos != null) {
                    getInfoOut.setAuthenticators(authenticatorInfos);
                } else {
                    getInfoOut.setAuthenticators(new AuthenticatorInfo[0]);
                }

                // 인증자 고유 식별자와 매칭되는 kfido ASM 등록정보 삭제
                int delCheck = -1;
                // Each authenticator's AAID is tried with the certificate until a lookup returns
                // something other than -1. Example: with no authenticators, or no match in any of
                // them, delCheck stays -1 and step 12 reports success with nothing deleted.
                for (AuthenticatorInfo info : getInfoOut.getAuthenticators())
                    if ((delCheck = asmDb.getKFIDODelCert(info.getAAID(), signCertBase64)) != -1)
                        break;
                if (delCheck == -1) { // DB에서 조회에러 (해당 인증서 없음)
                    resultStatus = 0;
                    sendEmptyMessage(12);
                    break;
                }

                // These getters are called only after a lookup above returned a value other than
                // -1.
                String deleteAAID = asmDb.getDeleteAAID();
                String deleteKeyID = asmDb.getDeleteKeyID();
                // The key record in the authenticator database is deleted first, keyed by the AAID
                // bytes and the decoded key ID, and the ASM registration row is removed only if
                // that succeeds. Either failure sets status 1, so step 12 does not mark the
                // transactions successful.
                if (!authDb.deleteKeyInfo(deleteAAID.getBytes(), Base64URLHelper.decode(deleteKeyID))) {
                    FAuthLog.error(logTag, "K-FIDO의 KeyInfo 삭제에 실패함");
                    resultStatus = 1;
                    sendEmptyMessage(12);
                    break;
                } else {
                    if (!asmDb.kFIDODelASMRegisterInfo(deleteAAID, deleteKeyID)) {
                        resultStatus = 1;
                        sendEmptyMessage(12);
                        break;
                    }
                }

                resultStatus = 0;
                sendEmptyMessage(12);
                break;

            // finish the delete: commit or roll back and return the result
            case 12:
                // Both transactions are marked successful only for status 0. The isTransaction
                // checks ensure endTransaction is called only on a helper that reports an open
                // transaction.
                Intent deleteIntent = new Intent();
                deleteIntent.putExtra(KFIDOType.ResStatus, resultStatus);
                if (resultStatus == 0) {
                    authDb.setTransactionSuccessful();
                    asmDb.setTransactionSuccessful();
                    deleteIntent.putExtra(KFIDOType.ResMessage, "SUCCESS");
                } else
                    deleteIntent.putExtra(KFIDOType.ResMessage, errorMessage);

                //모든 정보 DB에서 반영
                if (authDb.isTransaction())
                    authDb.endTransaction();

                if (asmDb.isTransaction())
                    asmDb.endTransaction();

                // RESULT_OK is used for success and failure alike; the outcome is in the ResStatus
                // extra.
                processor.sendResultCallback(Activity.RESULT_OK, deleteIntent);
                break;
        }
    }

    /**
     * Maps every ASMAuthenticator row to an AuthenticatorInfo in the same order, or returns null
     * when the database gives no array. The list-valued columns (ASM versions, attestation types,
     * extension IDs and PNG descriptors) are stored as JSON text and parsed with Gson; the other
     * fields are copied as they are.
     */
    private AuthenticatorInfo[] buildAuthenticatorInfos()
    {
        ASMAuthenticator []authenticators = asmDb.getAllAuthenticators();
        if( authenticators == null )
            return null;
        AuthenticatorInfo []authenticatorInfos =
                new AuthenticatorInfo[authenticators.length];

        Gson gson = new Gson();

        for( int i = 0; i < authenticatorInfos.length; i++ )
        {
            authenticatorInfos[i] = new AuthenticatorInfo();
            authenticatorInfos[i].setAAID(authenticators[i].getAAID());

            Version []versions =
                    gson.fromJson(authenticators[i].getAsmVersions(), Version[].class);
            authenticatorInfos[i].setASMVersions(versions);

            authenticatorInfos[i].setAssertionScheme(authenticators[i].getAssertionscheme());
            authenticatorInfos[i].setAttachmentHint(authenticators[i].getAttachmentHint());

            Short []shorts =
                    gson.fromJson(authenticators[i].getAttestationTypes(), Short[].class);
            authenticatorInfos[i].setAttestationTypes(shorts);

            authenticatorInfos[i].setAuthenticationAlgorithm(
                    authenticators[i].getAuthenticationAlg());
            authenticatorInfos[i].setAuthenticatorIndex(
                    authenticators[i].getAuthenticatorIndex());
            authenticatorInfos[i].setDescription(authenticators[i].getDescription());
            authenticatorInfos[i].setHasSettings(authenticators[i].isHasSettings());
            authenticatorInfos[i].setIcon(authenticators[i].getIcon());
            authenticatorInfos[i].setKeyProtection(authenticators[i].getKeyProtection());
            authenticatorInfos[i].setMatcherProtection(
                    authenticators[i].getMatcherProtection());
            authenticatorInfos[i].setRoamingAuthenticator(
                    authenticators[i].isRoamingAuthenticator());
            authenticatorInfos[i].setSecondFactorOnly(authenticators[i].isSecondFactorOnly());

            String[] supportedExtensionIDs =
                    gson.fromJson(authenticators[i].getSupportedExtensionIds(), String[].class);
            authenticatorInfos[i].setSupportedExtensionIDs(supportedExtensionIDs);

            authenticatorInfos[i].setTcDisplay(authenticators[i].getTCDisplay());
            authenticatorInfos[i].setTcDisplayContentType(authenticators[i].getTCContentType());

            DisplayPNGCharacteristicsDescriptor displayPNGCharacteristicsDescriptor[] =
                    gson.fromJson(authenticators[i].getTCPNGs(),
                            DisplayPNGCharacteristicsDescriptor[].class);
            authenticatorInfos[i].setTcDisplayPNGCharacteristics(displayPNGCharacteristicsDescriptor);
            authenticatorInfos[i].setTitle(authenticators[i].getTitle());
            authenticatorInfos[i].setUserEnrolled(authenticators[i].isUserEnrolled());
            authenticatorInfos[i].setUserVerification(authenticators[i].getUserVerification());
        }

        return authenticatorInfos;
    }
}
