/*
 * Answers an ASM GetInfo request as a chain of Handler messages: each stage posts the next with
 * sendEmptyMessage, so the work runs one stage at a time on the handler's thread. A Stage1_Start
 * message parses the JSON request and reads an optional sign-certificate selection extension. The
 * authenticator GetInfo command is then built, sent and checked, and the authenticator list is
 * rebuilt from database rows. In selection mode 2 or 3 the registered sign certificates are looked
 * up, either offered to the processor for the user to choose from or taken whole, and summarised
 * into certificate info entries. Every path ends in Stage9, which serialises the response and
 * hands it to the processor callback, while the chosen certificates stay in a static array shared
 * with the last-used-certificate helpers.
 */
package com.dream.magic.fido.authenticator.asm.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.authenticator.auth.api.AuthGetInfoHandler;
import com.dream.magic.fido.authenticator.common.asm.command.AuthenticatorInfo;
import com.dream.magic.fido.authenticator.common.asm.command.Extension;
import com.dream.magic.fido.authenticator.common.asm.command.GetInfoOut;
import com.dream.magic.fido.authenticator.common.asm.command.GetInfoRequest;
import com.dream.magic.fido.authenticator.common.asm.command.GetInfoResponse;
import com.dream.magic.fido.authenticator.common.asm.command.Version;
import com.dream.magic.fido.authenticator.common.asm.db.ASMAuthenticator;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.command.GetInfoCmd;
import com.dream.magic.fido.authenticator.common.auth.command.GetInfoCmdResp;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificateInfo;
import com.dream.magic.fido.uaf.protocol.kfido.KExclusiveData;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dreamsecurity.jcaos.x509.X509Certificate;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ASMGetInfoHandler extends Handler {
    private static final String TAG = ASMGetInfoHandler.class.getSimpleName();

    /**
     * Message codes for the stages, matched on msg.what; no stage in this class posts Stage7, so
     * that message must be delivered from outside with a Bundle carrying the user's choice.
     */
    public static final int Stage1_Start = 1;
    public static final int Stage2_GetInfoCmd = 2;
    public static final int Stage3_CheckGetInfoCmdResp = 3;
    public static final int Stage4_GenerateGetInfoOut = 4;

    /**
     * Stages 5 to 8 run only when the request selected mode 2 or 3.
     */
    public static final int Stage5_SearchKSignCert = 5;
    public static final int Stage6_SelectKSignCert = 6;
    public static final int Stage7_GetKSignCert = 7;
    public static final int Stage8_GenerateKCertificateInfo = 8;

    public static final int Stage9_ReturnGetInfoResponse = 9;

    private Context context;
    private String requestJson;
    private GetInfoRequest getInfoRequest;
    private byte[] uafRequest;
    private byte[] uafResponse;
    private GetInfoCmdResp statusResponse;
    private GetInfoOut getInfoOut;
    /**
     * Result placed in the response: 0 on success, 1 on any failure, 3 when the user cancels
     * selection; only 0 makes Stage9 attach the output and certificate infos.
     */
    private short statusCode;
    private ASMDBHelper dbHelper;
    private ASMProcessor processor;


    /**
     * The database's sign certificate list, read in Stage5 and turned into the selection list by
     * Stage6.
     */
    private String[] signCertList = null;
    /**
     * Static, so it outlives this handler: mode 2 gives it one slot filled from the user's choice,
     * mode 3 points it at the whole list, and the static last-used helpers read and write slot 0.
     */
    private static String[] lastSelectedSignCerts = null;
    /**
     * Stays null unless Stage8 runs, and while null Stage9 adds no certificate extension to the
     * response.
     */
    private KCertificateInfo[] certificateInfos = null;

    /**
     * 0 means a plain GetInfo; 2 and 3 come only from the selection extension in the request.
     */
    private int selectSignCertMode = 0;

    /**
     * Only stores its arguments; nothing runs until a Stage1_Start message is sent to this
     * handler.
     */
    public ASMGetInfoHandler(Context context, String request, ASMDBHelper dbHelper, ASMProcessor processor) {
        this.context = context;
        this.requestJson = request;
        this.dbHelper = dbHelper;
        this.processor = processor;
    }

    /**
     * Returns null instead of throwing when the JSON can't be parsed, which Stage1 turns into
     * status 1.
     */
    private GetInfoRequest parseRequest() {
        GetInfoRequest request = null;
        try {
            request = GetInfoRequest.fromJSON(requestJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request;
    }


    /**
     * Maps every stored authenticator row to an AuthenticatorInfo in the same order; list-valued
     * columns are kept as JSON text and parsed with Gson, so an attestation types column holding
     * [1,2] becomes the array {1, 2}. Returns null when the helper gives no rows array, and Stage4
     * replaces that with an empty array.
     */
    private AuthenticatorInfo[] buildAuthenticatorInfos() {
        ASMAuthenticator[] authenticators = dbHelper.getAllAuthenticators();
        if (authenticators == null) {
            return null;
        }
        AuthenticatorInfo[] authenticatorInfos = new AuthenticatorInfo[authenticators.length];
        Gson gson = new Gson();
        for (int i = 0; i < authenticatorInfos.length; i++) {
            authenticatorInfos[i] = new AuthenticatorInfo();
            authenticatorInfos[i].setAAID(authenticators[i].getAAID());
            Version[] versions = gson.fromJson(authenticators[i].getAsmVersions(), Version[].class);
            authenticatorInfos[i].setASMVersions(versions);
            authenticatorInfos[i].setAssertionScheme(authenticators[i].getAssertionscheme());
            authenticatorInfos[i].setAttachmentHint(authenticators[i].getAttachmentHint());
            Short[] attestationTypes = gson.fromJson(authenticators[i].getAttestationTypes(), Short[].class);
            authenticatorInfos[i].setAttestationTypes(attestationTypes);
            authenticatorInfos[i].setAuthenticationAlgorithm(authenticators[i].getAuthenticationAlg());
            authenticatorInfos[i].setAuthenticatorIndex(authenticators[i].getAuthenticatorIndex());
            authenticatorInfos[i].setDescription(authenticators[i].getDescription());
            authenticatorInfos[i].setHasSettings(authenticators[i].isHasSettings());
            authenticatorInfos[i].setIcon(authenticators[i].getIcon());
            authenticatorInfos[i].setKeyProtection(authenticators[i].getKeyProtection());
            authenticatorInfos[i].setMatcherProtection(authenticators[i].getMatcherProtection());
            authenticatorInfos[i].setRoamingAuthenticator(authenticators[i].isRoamingAuthenticator());
            authenticatorInfos[i].setSecondFactorOnly(authenticators[i].isSecondFactorOnly());
            String[] supportedExtensionIDs = gson.fromJson(authenticators[i].getSupportedExtensionIds(), String[].class);
            authenticatorInfos[i].setSupportedExtensionIDs(supportedExtensionIDs);
            authenticatorInfos[i].setTcDisplay(authenticators[i].getTCDisplay());
            authenticatorInfos[i].setTcDisplayContentType(authenticators[i].getTCContentType());
            DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics = gson.fromJson(authenticators[i].getTCPNGs(), DisplayPNGCharacteristicsDescriptor[].class);
            authenticatorInfos[i].setTcDisplayPNGCharacteristics(tcDisplayPNGCharacteristics);
            authenticatorInfos[i].setTitle(authenticators[i].getTitle());
            authenticatorInfos[i].setUserEnrolled(authenticators[i].isUserEnrolled());
            authenticatorInfos[i].setUserVerification(authenticators[i].getUserVerification());
        }
        return authenticatorInfos;
    }


    /**
     * Runs one stage per message; a what value outside the nine stages matches no case and does
     * nothing.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Stage1_Start:
                getInfoRequest = parseRequest();
                // A bad request jumps straight to the final stage with status 1, so the caller
                // still receives a response.
                if (getInfoRequest == null) {
                    statusCode = 1;
                    this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                    return;
                }
                Extension[] exts = getInfoRequest.getExts();
                // Only the selection extension is read and every other extension is ignored. Its
                // data is base64url text: data decoding to "2" sets mode 2, "3" sets mode 3, and
                // anything else leaves the mode unchanged, so if several match, the last 2 or 3
                // wins.
                if (exts != null) {
                    for (Extension e : exts) {
                        if (e.getId().equalsIgnoreCase("ID_KFIDO_SELECT_SIGNCERT")) {
                            byte[] rawData;
                            try {
                                rawData = Base64URLHelper.decode(e.getData());
                            } catch (IllegalArgumentException iae) {
                                statusCode = 1;
                                this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                                return;
                            }
                            // The decoded bytes become text using the platform default charset.
                            String choice = new String(rawData);
                            FAuthLog.debug(TAG, "The value of SelectSignCert : " + choice);
                            if (choice.equalsIgnoreCase(Integer.toString(2))) {
                                selectSignCertMode = 2;
                            } else if (choice.equalsIgnoreCase(Integer.toString(3))) {
                                selectSignCertMode = 3;
                            }
                        }
                    }
                }

                try {
                    // The raw command bytes are kept in a field because Stage2 sends them.
                    uafRequest = GetInfoCmd.buildRequest();
                } catch (AuthException aue) {
                    aue.printStackTrace();
                    statusCode = 1;
                    this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                    return;
                }
                this.sendEmptyMessage(Stage2_GetInfoCmd);
                break;
            case Stage2_GetInfoCmd:
                new AuthGetInfoHandler();
                // Sends the command to the authenticator in this same call and stores the raw
                // reply for Stage3 to decode.
                uafResponse = AuthGetInfoHandler.getInfo(context, uafRequest);
                this.sendEmptyMessage(Stage3_CheckGetInfoCmdResp);
                break;
            case Stage3_CheckGetInfoCmdResp:
                try {
                    statusResponse = GetInfoCmdResp.decode(this.uafResponse);
                } catch (AuthException aue) {
                    statusCode = 1;
                    this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                    return;
                }

                // Any non-zero authenticator status is reported to the caller as status 1.
                if (statusResponse.getStatusCode() != 0x0000) {
                    statusResponse.getStatusCode();
                    statusCode = 1;
                    this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                    return;
                }

                this.sendEmptyMessage(Stage4_GenerateGetInfoOut);
                break;

            case Stage4_GenerateGetInfoOut:
                getInfoOut = new GetInfoOut();
                // The authenticator list comes from the database, not from the command reply,
                // which here only has to decode and carry a zero status.
                AuthenticatorInfo[] authenticatorInfos = buildAuthenticatorInfos();
                if (authenticatorInfos == null) {
                    authenticatorInfos = new AuthenticatorInfo[0];
                }
                getInfoOut.setAuthenticators(authenticatorInfos);
                // Set before the certificate stages, so Stage9 still attaches the output when one
                // of them returns early without changing the status.
                statusCode = 0;

                switch (this.selectSignCertMode) {
                    case 2:
                    case 3:
                        FAuthLog.debug(TAG, "Discover로 UserID 선택");
                        this.sendEmptyMessage(Stage5_SearchKSignCert);
                        break;
                    default:
                        FAuthLog.debug(TAG, "일반 GetInfo");
                        this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                }
                break;

            case Stage5_SearchKSignCert:
                signCertList = dbHelper.getSignCertListAll();
                // With no registered certificates both modes fall back to a plain response,
                // leaving certificateInfos null.
                if (signCertList != null && signCertList.length > 0) {
                    FAuthLog.debug(TAG, "K-FIDO Registered SignCert Count : " + signCertList.length);
                    // Mode 2 prepares a single empty slot for the user's choice; mode 3 reports
                    // every registered certificate without asking.
                    if (selectSignCertMode == 2) {
                        lastSelectedSignCerts = new String[1];
                        this.sendEmptyMessage(Stage6_SelectKSignCert);
                    } else {
                        lastSelectedSignCerts = signCertList;
                        this.sendEmptyMessage(Stage8_GenerateKCertificateInfo);
                    }
                } else {
                    FAuthLog.debug(TAG, "It is not K-FIDO Style");
                    this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                }
                break;
            case Stage6_SelectKSignCert:
                // Hand the registered sign certificates to the processor for selection
                FAuthLog.debug(TAG, "K-FIDO Multi SignCert");
                ArrayList<String> signCertArray = new ArrayList<String>();
                for (String signCert : signCertList) {
                    signCertArray.add(signCert);
                }
                // The chain pauses here and continues only when a Stage7 message carrying the
                // outcome of the selection is delivered.
                processor.startCertSelection(signCertArray, 2);
                break;
            case Stage7_GetKSignCert:
                // Cancel is checked before error, and both before the chosen value, so a Bundle
                // with both flags set is reported as a cancel with status 3.
                Bundle certdata = msg.getData();
                boolean userCancel = certdata.getBoolean("usercancel");
                if (userCancel) {
                    statusCode = 3;
                    this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                    return;
                }
                boolean internalError = certdata.getBoolean("internalerror");
                if (internalError) {
                    statusCode = 1;
                    this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                    return;
                }
                // Writes into the one-slot array made in Stage5; a missing value is treated as a
                // failure with status 1.
                lastSelectedSignCerts[0] = certdata.getString("SelectedSignCert");
                if (lastSelectedSignCerts[0] == null) {
                    statusCode = 1;
                    this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                    return;
                }
                this.sendEmptyMessage(Stage8_GenerateKCertificateInfo);

                break;

            case Stage8_GenerateKCertificateInfo:
                // Covers the static array never having been set, since it may be read after other
                // handlers or the static helpers have used it.
                if (lastSelectedSignCerts == null) {
                    FAuthLog.debug(TAG, "Does not select SignCert");
                    this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                    return;
                }

                // The output array matches the input length; a null input slot, or a certificate
                // that throws while being read, leaves its entry null and the loop moves on.
                this.certificateInfos = new KCertificateInfo[lastSelectedSignCerts.length];
                for (int i = 0; i < lastSelectedSignCerts.length; i++) {
                    if (lastSelectedSignCerts[i] == null) {
                        continue;
                    }
                    byte[] certData = Base64URLHelper.decode(lastSelectedSignCerts[i]);
                    // A failed decode returns at once with the entries filled so far and the
                    // status still 0.
                    if (certData == null) {
                        FAuthLog.debug(TAG, "Base64URL Decode Error");
                        this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                        return;
                    }
                    X509Certificate x509Cert = null;
                    try {
                        if (certData != null) {
                            x509Cert = X509Certificate.getInstance(certData);
                            String subjectDn = x509Cert.getSubjectDN().getName();
                            String issuer = x509Cert.getIssuerDN().getName();
                            String notBefore = formatDate(x509Cert.getNotBefore());
                            String notAfter = formatDate(x509Cert.getNotAfter());
                            // The policy field takes the first policy identifier, while policyID
                            // takes the string form of the whole policies extension.
                            String oid = x509Cert.getCertificatePolicies().getPolicyIdentifier(0).toString();
                            String policyID = x509Cert.getCertificatePolicies().toString();
                            KCertificateInfo certInfo = new KCertificateInfo();
                            certInfo.setSubjectDN(subjectDn);
                            certInfo.setIssuer(issuer);
                            certInfo.setValidityNotBefore(notBefore);
                            certInfo.setValidityNotAfter(notAfter);
                            certInfo.setPolicy(oid);
                            if (policyID != null) {
                                certInfo.setPolicyID(policyID);
                            }
                            certificateInfos[i] = certInfo;
                        }
                    } catch (Exception e) {
                    }
                }
                // Reached after the loop even when some entries stayed null; those nulls go into
                // the extension as they are.
                this.sendEmptyMessage(Stage9_ReturnGetInfoResponse);
                break;

            case Stage9_ReturnGetInfoResponse:
                GetInfoResponse response = new GetInfoResponse();
                response.setStatusCode(statusCode);
                // Failures send only the status code; the output and the extension go out only on
                // success.
                if (statusCode == 0) {
                    response.setResponseData(getInfoOut);
                    try {
                        if (certificateInfos != null) {
                            FAuthLog.debug(TAG, "Input KCertificateInfo");
                            // Wraps the infos in a version 1.0 container, serialises it to JSON
                            // and base64url-encodes the bytes as the data of a single extension
                            // marked fail_if_unknown false.
                            KExclusiveData exclusiveData = new KExclusiveData();
                            com.dream.magic.fido.uaf.protocol.Version version = new com.dream.magic.fido.uaf.protocol.Version();
                            version.setMajor((short) 1);
                            version.setMinor((short) 0);
                            exclusiveData.setVersion(version);
                            if (certificateInfos != null) {
                                exclusiveData.setKCertificateInfo(certificateInfos);
                            }
                            Extension ext = new Extension();
                            ext.setId("ID_KFIDO_CERTIFICATE_INFO");
                            ext.setData(Base64URLHelper.encodeToString(exclusiveData.toJSON().getBytes()));
                            ext.setFail_if_unknown(false);
                            Extension[] exts2 = new Extension[1];
                            exts2[0] = ext;
                            response.setExts(exts2);
                        }
                    } catch (Exception e2) {
                        FAuthLog.debug(TAG, "KCertificateInfo Json 오류");
                    }
                }
                String result = response.toJSON();
                FAuthLog.debug(TAG, "ASM GetInfo 응답 메시지: " + result);
                // Updates the processor's static state before the result is delivered.
                ASMProcessor.ACCESS_AUTH_STATE = 164;
                // The JSON response travels in the "message" extra of the intent handed to the
                // processor callback.
                Intent intent = new Intent();
                intent.putExtra("message", result);
                processor.sendResultCallback(-1, intent);
                break;
        }
    }

    /**
     * Keeps only year, month and day in a pattern with Korean unit characters, using the default
     * time zone, so the time of day is dropped.
     */
    private static String formatDate(Date date) {
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat korDateFormat = new SimpleDateFormat("yyyy년 MM월 dd일");
        String formattedDate = korDateFormat.format(date);
        return formattedDate;
    }

    /**
     * Stores a DER certificate as base64url text in slot 0 of the shared static array, creating a
     * one-slot array when none exists; if the array is the list taken in mode 3, its first entry
     * is replaced.
     */
    public static void setLastUsedCert(byte[] derCert) {
        if (lastSelectedSignCerts == null) {
            lastSelectedSignCerts = new String[1];
        }
        lastSelectedSignCerts[0] = Base64URLHelper.encodeToString(derCert);
    }

    /**
     * Reverses setLastUsedCert: returns the decoded bytes of slot 0, or null when the array is
     * missing or that slot is null or empty.
     */
    public static byte[] getLastUsedCert() {
        if (lastSelectedSignCerts == null) {
            return null;
        }
        byte[] derCert = null;
        if ((lastSelectedSignCerts[0] != null) && (lastSelectedSignCerts[0].length() > 0)) {
            derCert = Base64URLHelper.decode(lastSelectedSignCerts[0]);
        }
        return derCert;
    }


    /**
     * Empties slot 0 but keeps the array, so getLastUsedCert then returns null, while a later
     * Stage8 still finds an array and skips the null slot.
     */
    public static void clearLastUsedCert() {
        if (lastSelectedSignCerts == null) {
            return;
        }
        if (lastSelectedSignCerts[0] != null) {
            lastSelectedSignCerts[0] = null;
        }
        return;
    }
}
