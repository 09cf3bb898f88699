/*
 * Builds ASM request messages for discovery (GetInfo), GetRegistrations, Register, Authenticate
 * and Deregister. Each message is serialized with ASMRequest.toJSON, stored in an Intent's
 * "message" extra and handed to a new ASMProcessor together with an integer callback ID. Each
 * request kind adds to its own base for that ID: 134217728 for discovery, 32768 plus an ASM and
 * authenticator position for registrations, and 16384, 8192 and 4096 plus a send counter for
 * register, authenticate and deregister. That way the ID in a result shows which kind of request
 * it answers. Register and authenticate read the pending request and final challenge from
 * UAFProcessor and look up the ASM session in AsmRegistry. The counters and the decoded local
 * option are static state shared by all calls until resetCounters clears them.
 */
package com.dream.magic.fido.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.authenticator.asm.api.ASMProcessor.ASMProcessorResultCallback;
import com.dream.magic.fido.client.asm.protocol.ASMRequest;
import com.dream.magic.fido.client.asm.protocol.AuthenticateIn;
import com.dream.magic.fido.client.asm.protocol.DeregisterIn;
import com.dream.magic.fido.client.asm.protocol.RegisterIn;
import com.dream.magic.fido.client.asm.protocol.Request;
import com.dream.magic.fido.client.process.UAFProcessor;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;
import com.dream.magic.fido.uaf.protocol.Extension;
import com.dream.magic.fido.uaf.protocol.Transaction;
import com.dream.magic.fido.uaf.protocol.Version;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificate;
import com.dream.magic.fido.uaf.protocol.kfido.KExclusiveData;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dreamsecurity.etc.TimeUtil;

import java.util.Arrays;
import java.util.Vector;

public class AsmRequestSender {
    private static final String logTag = AsmRequestSender.class.getSimpleName();
    private static boolean enabled = true;	// 이 값이 false이면 Discovery 요청을 보내지 않는다.
    /**
     * Each counter counts requests of its kind started since the last resetCounters and is added
     * to that kind's callback ID base, so consecutive requests get distinct IDs.
     */
    private static int registerSendCount = 0;
    private static int authSendCount = 0;
    private static int deregSendCount = 0;
    /**
     * Bytes decoded from the reqAuthExt field of the last parsed extension JSON. While non-null,
     * register and authenticate requests carry them in an ID_KFIDO_REQ_LOCAL_OPTION extension, and
     * the value is kept across calls until resetCounters.
     */
    private static byte[] localOption = null;

    // ---------------------- 1. Discovery --------------------------------------
    public static void sendDiscovery(Context context, ASMProcessorResultCallback callback, int opcode) {
        if (!enabled) {
            return;
        }

        Intent intent;
        String msg;
        // ASM Discovery Command Request
        AppLog.log(logTag, "sendDiscoveryToASM===================================");
        // Discovery always asks for ASM version 1.0 with a GetInfo request.
        Version asmVersion = new Version();
        asmVersion.setMajor((short) 1);
        asmVersion.setMinor((short) 0);
        ASMRequest asm = new ASMRequest(null);
        asm.setRequestType(Request.GetInfo);
        asm.setAsmVersion(asmVersion);

        Extension ext = null;
        // Opcode 1 answers the calling Activity at once, so context must be an Activity there or
        // the cast fails. Opcodes 2 and 3 add an ID_KFIDO_SELECT_SIGNCERT extension whose data is
        // the opcode as text ("2" or "3"). Any other opcode sends a plain GetInfo.
        switch (opcode) {
            case 1:
                // ASM을 호출하지 않고 Activity 결과만 설정한다.
                intent = new Intent();
                intent.putExtra("MagicDiscoverKey", 1);
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                return;
            case 2:
            case 3:

                ext = new Extension();
                ext.setId("ID_KFIDO_SELECT_SIGNCERT");
                ext.setData(Integer.toString(opcode));
                ext.setFail_if_unknown(false);

                asm.setExts(new Extension[]{ext});
                break;
            default :
                break;
        }
        msg = asm.toJSON();

        // Both ASM counters are zeroed before the single discovery request, so the registry key
        // and the callback ID below are both 134217728 + 0 = 134217728, and availableASMCount ends
        // at 1 after the call.
        AsmRegistry.availableASMCount = 0;
        AsmRegistry.currentASMCount = 0;
        // Intent 생성
        intent = new Intent();
        // The target is the ASMProcessorActivity class inside the calling app's own package.
        String packageName = context.getPackageName();
        String clazz = "com.dream.magic.fido.authenticator.asm.api.ASMProcessorActivity";
        TimeUtil.timeEnd(" parseUAF and reqOperation ");
        intent.putExtra("message", msg);
        intent.setComponent(new ComponentName(packageName, clazz));
        intent.putExtra("message", msg);
        AppLog.log(logTag, "reqCount : "+  (134217728 + AsmRegistry.availableASMCount) + "/134217728" + "," + AsmRegistry.availableASMCount);
        // The intent is stored in AsmRegistry under the same number later used as the callback ID,
        // before the processor starts.
        AsmRegistry.addASM(134217728 + AsmRegistry.availableASMCount, intent);

        ASMProcessor asmt = new ASMProcessor(context);
        asmt.setASMProcessorCallback(134217728 + AsmRegistry.availableASMCount, callback);
        asmt.startASMProcessor(intent);
        AsmRegistry.availableASMCount ++;
        AppLog.log(logTag, "availableASMCount = " + AsmRegistry.availableASMCount);
    }

    // ---------------------- 2. Get Registrations -----------------------------
    /**
     * 각 ASM의 Authenticator 중에서 aaidList와 일치하는 Authenticator(aaidList가 null이면 전부)에
     * 등록목록을 요청한다.
     * @param context
     * @param aaidList
     * @param callback
     * @throws Exception
     */
    public static void sendGetRegistrations(Context context, String[] aaidList, ASMProcessorResultCallback callback) throws Exception {
        // The totals are reset for this round. availableAppRegisterCount ends as the number of
        // GetRegistrations requests started, one per matching authenticator.
        AsmRegistry.availableAppRegisterCount = 0;
        AsmRegistry.currentAppRegisterCount = 0;
        int idx = 0;
        Version asmVersion = new Version(1, 0);
        // idx is the position of the ASM in AsmRegistry's list and goes into the callback ID. It
        // advances even for an ASM whose authenticator infos are null.
        for(AsmSession asm : AsmRegistry.getASMs() ) {
            AppLog.log(logTag, "sendGetRegistrationsToASM===================================");
            AppLog.log(logTag, ">>> ASMManager.availableAppRegisterCount : " + AsmRegistry.availableAppRegisterCount);
            asm.refresh();
            Vector<AuthenticatorInfo> authinfos = asm.getAuthenticatorInfos();
            AppLog.log(logTag, "authinfos.length" + (authinfos != null ? authinfos.size() : null));
            if (authinfos != null) {
                int availableAuthenticatorCount = 0;
                for (AuthenticatorInfo authinfo : authinfos) {
                    if (aaidList == null) {
                        sendGetRegistrationsToAuthenticator(context, authinfo, asmVersion, asm, idx, callback);
                        availableAuthenticatorCount++;
                    } else {
                        String aaid = authinfo.getAAID();
                        // AAIDs match case-insensitively. If aaidList holds the same AAID twice,
                        // that authenticator is asked twice and counted twice.
                        for (String regaaid : aaidList) {
                            if (regaaid.equalsIgnoreCase(aaid)) {
                                sendGetRegistrationsToAuthenticator(context, authinfo, asmVersion, asm, idx, callback);
                                availableAuthenticatorCount++;
                            }
                        }
                    }
                }
                AsmRegistry.availableAppRegisterCount += availableAuthenticatorCount;
            }

            idx++;
        }
        AppLog.log(logTag, "***ASMManager.availableAppRegisterCount = " + AsmRegistry.availableAppRegisterCount);
    }

    private static void sendGetRegistrationsToAuthenticator(Context context, AuthenticatorInfo authinfo, Version asmVersion, AsmSession asm, int idx, ASMProcessorResultCallback callback) throws Exception {
        AppLog.log(logTag, "authenticator info : " + authinfo.getAuthenticatorIndex());
        ASMRequest asm2 = new ASMRequest(null);
        asm2.setRequestType(Request.GetRegistrations);
        asm2.setAsmVersion(asmVersion);
        asm2.setAuthenticatorIndex(authinfo.getAuthenticatorIndex());
        String msg = asm2.toJSON();
        // The message extra on the session's shared intent is overwritten for each authenticator,
        // so the JSON is put in just before the processor is started with that intent.
        asm.getIntent().putExtra("message", msg);

        // 콜백 ID는 ASM의 순번과 ASM 목록에서의 Authenticator 위치로 구성한다.
        int id = (idx << 16) + 32768 + asm.getAuthenticatorInfos().indexOf(authinfo);
        ASMProcessor asmt = new ASMProcessor(context);
        asmt.setASMProcessorCallback(id, callback);
        asmt.startASMProcessor(asm.getIntent());
    }

    // ---------------------- 3. Register ---------------------------------------
    /**
     * ASM Manager의 Register Command를 생성하고 ASM을 실행시킨다.
     *
     * @param activity
     * @param appID
     * @param authinfo - 등록에 사용할 Authenticator의 정보
     * @param exs
     * @param callback
     * @throws UAFException
     */
    public static void sendRegister(Activity activity, String appID, AuthenticatorInfo authinfo, String exs, ASMProcessorResultCallback callback) throws UAFException {
        AppLog.log(logTag, "sendRegisterInToASM===================================");

        // Username and final challenge come from the registration request held by UAFProcessor.
        // Without either, the call throws UAFException 255 before any ASM session is looked up.
        String username = UAFProcessor.getRegReq().getUsername();
        String finalChallenge = UAFProcessor.getFinalChallenge();
        if(username == null || finalChallenge == null) {
            throw new UAFException(255);
        }

        AsmSession asmSession = AsmRegistry.getASMByAuthenticatorInfo(authinfo);
        asmSession.addExtraInfo(authinfo);

        // Basic full attestation is the default. The authenticator's own type is used only when it
        // advertises exactly one, so a list of two types still yields basic full.
        short attType = Registry.Tag_Attestation_Basic_Full;
        if(authinfo.getAttestationTypes().length == 1) {
            attType = authinfo.getAttestationTypes()[0];
        }

        RegisterIn input = new RegisterIn();
        input.setAppID(appID);
        input.setUsername(username);
        input.setFinalChallenge(finalChallenge);
        input.setAttestationType(attType);

        ASMRequest asm = new ASMRequest("RegisterIn");
        asm.setRequestType(Request.Register);
        Version asmVersion = new Version(1, 0);
        asm.setAsmVersion(asmVersion);
        asm.setAuthenticatorIndex(authinfo.getAuthenticatorIndex());
        asm.setArgs(input);

        // Extensions are added only when exs is non-null. Parsing may also set localOption as a
        // side effect.
        if(exs!=null) {
            try {
                Extension[] tempExts = parseRegisterExtensions(exs);

                // The local option extension goes first, ahead of the parsed ones. With
                // localOption null it is cut off again by copyOfRange, so [local, cert, tbs]
                // becomes [cert, tbs] and a lone [local] becomes an empty array.
                Extension local = new Extension();
                local.setId("ID_KFIDO_REQ_LOCAL_OPTION");
                // localOption may still hold bytes from an earlier parse when this exs has no
                // reqAuthExt.
                if (localOption != null) local.setData(localOption);
                local.setFail_if_unknown(false);
                if(tempExts!=null) {
                    Extension ex[] = new Extension[tempExts.length+1];
                    ex[0] = local;
                    for(int idx=1; idx<ex.length; idx++){
                        ex[idx] = tempExts[idx-1];
                    }
                    tempExts = ex;
                } else {
                    tempExts = new Extension[1];
                    tempExts[0] = local;
                }
                asm.setExts(localOption != null ? tempExts : Arrays.copyOfRange(tempExts, 1, tempExts.length));
            } catch (Exception e) {
                // 확장 정보를 해석하지 못하면 확장 없이 요청한다.
            }
        }

        String sendReg = asm.toJSON();
        asmSession.getIntent().putExtra("message", sendReg);
        AppLog.log(logTag, "sendReg : " + sendReg);

        AppLog.log(logTag, "selected intent is " + asmSession.getIntent());
        ASMProcessor asmt = new ASMProcessor(activity);
        // The callback ID is 16384 plus the register requests sent so far, e.g. 16386 for the
        // third since the last reset. The counter advances after the processor is started.
        asmt.setASMProcessorCallback(16384 + registerSendCount, callback);
        asmt.startASMProcessor(asmSession.getIntent());
        registerSendCount++;
        AppLog.log(logTag, "reqSendCount is " + registerSendCount);
    }

    // ---------------------- 4. Authenticate ----------------------------------
    public static void sendAuthenticate(Activity activity, String appID, AuthenticatorInfo authinfo, String exs, ASMProcessorResultCallback callback) throws UAFException {
        AppLog.log(logTag, "sendAuthenticatorInToASM===================================");
        // Only the final challenge is checked here. The transaction and header extensions are read
        // from UAFProcessor's current authentication request.
        String finalChallenge = UAFProcessor.getFinalChallenge();
        if(finalChallenge == null) {
            throw new UAFException(255);
        }

        AsmSession asmSession = AsmRegistry.getASMByAuthenticatorInfo(authinfo);
        asmSession.addExtraInfo(authinfo);

        Transaction[] transaction = UAFProcessor.getAuthReq().getTransaction();
        AuthenticateIn input = new AuthenticateIn();
        input.setAppID(appID);
        input.setTransaction(transaction);
        input.setFinalChallenge(finalChallenge);
        input.setKeyIDs(authinfo.getKeyID());

        ASMRequest asm = new ASMRequest("AuthenticateIn");
        asm.setRequestType(Request.Authenticate);
        Version asmVersion = new Version(1, 0);
        asm.setAsmVersion(asmVersion);
        asm.setAuthenticatorIndex(authinfo.getAuthenticatorIndex());
        asm.setArgs(input);

        Extension[] tempEx = null;
        Extension[] myExts = null;
        // Extensions from the request header come first, then those parsed from exs, and the local
        // option last.
        Extension[] viewerExts = UAFProcessor.getAuthReq().getHeader().getExtensions();
        int exCnt = 0;
        if(viewerExts != null && viewerExts.length > 0) {
            exCnt = viewerExts.length;
        }

        // If parsing throws, myExts stays null and exCnt leaves it out, though localOption may
        // already have been updated before the failure.
        try {
            if(exs!= null) {
                myExts = parseAuthExtensions(exs);
                if (myExts != null) {
                    exCnt += myExts.length;
                }
            }
        } catch (Exception e) {
            // 확장 정보를 해석하지 못하면 무시한다.
        }

        Extension local = new Extension();
        local.setId("ID_KFIDO_REQ_LOCAL_OPTION");
        if (localOption != null) local.setData(localOption);
        local.setFail_if_unknown(false);

        // Example: two header extensions and one parsed one give exCnt 3 and an array of 4, [h0,
        // h1, p0, local]. A header array of length 0 counts as none.
        if(exCnt != 0) {
            tempEx = new Extension[exCnt+1];

            int idx = 0 ;
            if(viewerExts!=null) {
                AppLog.log(logTag, "[Auth_Extesion] Request VID Random");

                for (int i=0; i<viewerExts.length; ++i) {
                    tempEx[idx++] = viewerExts[i];
                }
            }

            if(myExts!=null) {
                AppLog.log(logTag, "[Auth_Extesion] Request To Be Sign Data from RP Client");

                for (int i=0; i<myExts.length; ++i) {
                    tempEx[idx++] = myExts[i];
                }
            }

            AppLog.log(logTag, "[Auth_Extesion] Req Auth Option ");
            tempEx[tempEx.length-1] = local;
        } else {
            tempEx = new Extension[1];
            tempEx[0] = local;
        }

        // With localOption null the trailing local entry is dropped by Arrays.copyOf, so that
        // example sends 3 entries and the no-extension case sends an empty array.
        asm.setExts(localOption != null ? tempEx : Arrays.copyOf(tempEx, tempEx.length - 1));

        String sendAuth = asm.toJSON();
        AppLog.log(logTag, "sendAuth : " + sendAuth);
        asmSession.getIntent().putExtra("message", sendAuth);

        ASMProcessor asmt = new ASMProcessor(activity);
        // Callback IDs run from 8192 upward, one per authenticate request since the last reset.
        asmt.setASMProcessorCallback(8192 + authSendCount, callback);
        asmt.startASMProcessor(asmSession.getIntent());
        authSendCount++;
        AppLog.log(logTag, "authSendCount is " + authSendCount);
    }

    // ---------------------- 5. Deregister
    public static void sendDeregister(Context context, String appID, String aaid, String keyid, ASMProcessorResultCallback callback) throws UAFException {
        AppLog.log(logTag, "sendDeregisterInToASM===================================");
        // An unknown AAID ends the call silently, with no request and no callback.
        AsmSession dregasm = AsmRegistry.getASMByAAID(aaid);
        if(dregasm == null)
            return;

        Short index = dregasm.findIndexByAAID(aaid);
        AppLog.log(logTag,"dregasm.getAuthenticatorIndexByAAID(" + aaid + ") = " + index);
        // The direct reply uses callback ID 4096 and does not advance deregSendCount.
        if(index == -1) {
            // 해당 AAID의 Authenticator가 없으면 ASM 호출 없이 성공 결과로 바로 콜백한다.
            Intent intent = new Intent();
            intent.putExtra("message", "{\"statusCode\":0}");
            callback.onASMProcessorResult(4096, Activity.RESULT_OK, intent);
            return;
        }

        DeregisterIn input = new DeregisterIn();
        input.setAppID(appID);
        input.setKeyID(keyid);
        AppLog.log(logTag,"appID : " + appID + " keyID : " + keyid);

        ASMRequest asm = new ASMRequest("DeregisterIn");
        asm.setRequestType(Request.Deregister);
        Version asmVersion = new Version(1, 0);
        asm.setAsmVersion(asmVersion);

        // The authenticator is chosen by the index found for the AAID; keyid only goes into
        // DeregisterIn.
        asm.setAuthenticatorIndex(index);
        asm.setArgs(input);

        String sendDeReg = asm.toJSON();
        AppLog.log(logTag, "sendDeg : " + sendDeReg);

        dregasm.getIntent().putExtra("message", sendDeReg);

        ASMProcessor asmt = new ASMProcessor(context);
        // Callback IDs run from 4096 upward, one per deregister request actually sent since the
        // last reset.
        asmt.setASMProcessorCallback(4096 + deregSendCount, callback);
        asmt.startASMProcessor(dregasm.getIntent());
        deregSendCount++;
        AppLog.log(logTag, "deRegSendCount is " + deregSendCount);
    }

    /**
     * The returned count is the offset the next register callback ID will use, 16384 plus this
     * value.
     */
    public static int getRegisterSendCount() {
        return registerSendCount;
    }

    public static int getAuthSendCount() {
        return authSendCount;
    }

    /**
     * Clears the three send counters and localOption. enabled and the AsmRegistry counters are
     * left as they are.
     */
    public static void resetCounters() {
        deregSendCount = 0;
        authSendCount = 0;
        registerSendCount = 0;
        localOption = null;
    }

    /**
     * Parses exs JSON into KExclusiveData and sets localOption from reqAuthExt as a side effect.
     * Returns a certificate extension holding the certificate JSON first, then one
     * ID_KFIDO_RP_TOBE_SIGNDATA extension per base64url-decoded to-be-signed string, or null when
     * there are none.
     */
    private static Extension[] parseRegisterExtensions(String ex) throws Exception {
        Extension[] exts = null, cert = null, tbsData = null;
        int count =0 ;

        KExclusiveData tempKed = new KExclusiveData();
        tempKed.fromJSON(ex);

        String eu_reqAuth = tempKed.getReqAuthExt();
        if(eu_reqAuth!=null) {
            localOption = Base64URLHelper.decode(eu_reqAuth);
        }

        KCertificate kcert = tempKed.getKCertificate();
        if(kcert != null) {
            count++;
            Extension tempExt = new Extension();
            tempExt.setId("ID_KFIDO_CERTIFICATE");
            tempExt.setData(kcert.toJSON());
            tempExt.setFail_if_unknown(false);
            cert = new Extension[1];
            cert[0] = tempExt;
        }

        String[] tobe = tempKed.getTobeSignData();
        if (tobe!=null) {
            tbsData = new Extension[tobe.length];
            for(int i=0 ;i<tobe.length; i++) {
                count++;
                byte[] aSign = Base64URLHelper.decode(tobe[i]);
                Extension tempExt = new Extension();
                tempExt.setId("ID_KFIDO_RP_TOBE_SIGNDATA");
                tempExt.setData(aSign);
                tempExt.setFail_if_unknown(false);
                tbsData[i] = tempExt;
            }
        }

        // Example: a certificate and two to-be-signed strings give count 3 and [cert, t0, t1].
        // Without a certificate the to-be-signed array itself is returned. With no certificate and
        // no strings, or an empty list, the result is null.
        if(count==0) exts = null;
        else {
            exts = new Extension[count];

            if(cert!=null) {
                exts[0] = cert[0];
                if(tbsData!=null)
                    for(int i=0; i<tbsData.length; i++) {
                        exts[i+1] = tbsData[i];
                    }
            } else {
                if(tbsData!=null) {
                    exts = tbsData;
                }
            }
        }

        return exts;
    }

    /**
     * Like the register parse without the certificate. It sets localOption from reqAuthExt and
     * returns one decoded to-be-signed extension per string, an empty array when the list is
     * empty, or null when it is absent.
     */
    private static Extension[] parseAuthExtensions(String ex) throws Exception {
        Extension[] tbsData = null;

        KExclusiveData tempKed = new KExclusiveData();
        tempKed.fromJSON(ex);

        String eu_reqAuth = tempKed.getReqAuthExt();
        if(eu_reqAuth!=null) {
            localOption = Base64URLHelper.decode(eu_reqAuth);
        }

        String[] tobe = tempKed.getTobeSignData();
        if (tobe!=null) {
            tbsData = new Extension[tobe.length];
            for(int i=0 ;i<tobe.length; i++) {
                byte[] aSign = Base64URLHelper.decode(tobe[i]);
                Extension tempExt = new Extension();
                tempExt.setId("ID_KFIDO_RP_TOBE_SIGNDATA");
                tempExt.setData(aSign);
                tempExt.setFail_if_unknown(false);
                tbsData[i] = tempExt;
            }
            return tbsData;
        }

        return null;
    }
}
