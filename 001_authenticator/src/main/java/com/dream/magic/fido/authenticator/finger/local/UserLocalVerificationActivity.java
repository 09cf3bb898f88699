/*
 * Runs one local user check for a FIDO request and returns its result to the host through
 * resultHelper. onCreate reads the op type, the command TLV and option values from the register or
 * authentication handler, loads the signing certificate and shows its details. When opType is 0 it
 * opens the secure keypad first; otherwise it starts AuthWrapper right away. The AuthWrapper
 * callback, the keypad listener and the alert dialogs hand control to each other through the short
 * callback codes that alertListener dispatches on. Every path ends in one of two places:
 * setUVToken delivers a token, or one of the finishing branches delivers a bundle of status flags.
 * Both put the retry counters into Key_Extra_Data and finish the activity with no animation.
 */
package com.dream.magic.fido.authenticator.finger.local;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dream.magic.fido.authenticator.AuthBaseActivity;
import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.asm.api.ASMAuthenticationHandler;
import com.dream.magic.fido.authenticator.asm.api.ASMReqResAttestKeyHandler;
import com.dream.magic.fido.authenticator.asm.api.ASMRegisterHandler;
import com.dream.magic.fido.authenticator.auth.api.Auth_Register;
import com.dream.magic.fido.authenticator.auth.api.Auth_Sign;
import com.dream.magic.fido.authenticator.auth.api.UserVerificationTokenHelper;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.command.KCertificateCmd;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.local.kfido.KCertInfo;
import com.dream.magic.fido.authenticator.local.kfido.KFidoCertUtil;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.util.ConvertObject;
import com.dream.magic.lib_authwrapper.AuthWrapper;
import com.dream.magic.lib_authwrapper.Auth_callback;
import com.dream.magic.lib_authwrapper.ShowAuthViewCallback;
import com.dream.magic.lib_authwrapper.util.AuthUtill;
import com.dream.magic.lib_authwrapper.keypadwrapper.VKeypadViewInterface;
import com.dream.magic.lib_authwrapper.keypadwrapper.VKeypadWrapper;
import com.dreamsecurity.etc.TimeUtil;
import com.dreamsecurity.jcaos.jce.provider.JCAOSProvider;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * 인증장치 별로 인증 정보를 가져와서 화면에 뿌린다.
 */
public class UserLocalVerificationActivity extends AuthBaseActivity implements View.OnClickListener {

    //#Local Auth Parameter
    private String tag = this.getClass().getName();
    private EditText passcodeEdit = null;
    private LinearLayout editLayout = null;
    private TextView certDnView = null;
    private TextView expireDateView = null;
    private TextView issuerDnView = null;
    private TextView certTypeView = null;
    /**
     * Parsed certificate for this request. The opType 0 path fills it through parseKCertInfo; the
     * other path fills it through setAuth_SignCert. It is later passed to the Auth_Register and
     * Auth_Sign process calls.
     */
    private KCertInfo certInfo = null;
    /**
     * 0 selects the Auth_Register path. Any other value selects the Auth_Sign path, and onCreate
     * reads 1 when the intent has no "opType" extra.
     */
    private int opType = 0;
    /**
     * Set to true after AuthWrapper succeeds while a certificate is present. On the sign path
     * processVerification passes the keypad password only while this is false. A 1004 error clears
     * it again.
     */
    private boolean localVerified = false;
    /**
     * Command TLV taken from reqBundle. It is handed unchanged to every preRegiProcess,
     * preAuthProcess, process and getReqUVToken call.
     */
    private byte[] cmdTlv = null;
    /**
     * True only when a certificate command was parsed without a 1001 or 9999 code, or when the
     * sign pre-process returned certificate bytes. It decides whether the keypad is used as a
     * fallback.
     */
    private boolean hasKCert = false;
    private ImageView authIcon = null;
    /**
     * Status flags from here down to notRegistered start false. Callbacks set them, and the
     * finishing branches copy them into the result bundle under keys such as "usercancel" and
     * "notMatchPW".
     */
    private boolean userCancelled = false;
    private boolean checkBioState = false;
    private boolean selectReRegister = false;
    private boolean fingerChanged = false;
    private boolean maxLockOver = false;
    private boolean ignoreMaxLockCountSet = false;
    private boolean notUsedFlag = false;
    private boolean fingerMismatch = false;
    private boolean pwMismatch = false;
    private boolean fingerNotRegistered = false;
    private boolean notRegistered = false;
    private Bundle reqBundle = null;
    /**
     * The retry counters and their limits start from the option Hashtable in onCreate.
     * handleAuthError increments the counters, and buildResultExtras reports them back.
     */
    private int certRetryCount = 0;
    private int fingerRetryCount = 0;
    private boolean hideBack = false;
    private int maxCertTry = 5;
    private int maxFingerTry = 5;
    private boolean disableVerifyCert = false;
    private VKeypadWrapper keypad = null;

    /**
     * Passed to openKeypad. onActivityResult reacts only to results that carry this same code.
     */
    private int requestCode = 48;

    /**
     * Used as the response when no attestation key is available. setUVToken recognises it by its
     * length of 3 and by bytes 1 and 2.
     */
    private final byte[] defaultResponse = new byte[]{0x16, 0x09, 0x20};
    //#Local Auth Parameter END

    private static ASMDBHelper asmDbHelper = null;
    private static AuthDBHelper authDbHelper = null;
    private int fullScreenType = 0;
    private boolean korean = false;
    /**
     * Defaults to 4, which startVerification maps to AUTH_PASSCODE. onCreate overwrites it from
     * the handler's userVerification value.
     */
    private int verifyType = 4;
    private String fingerAlias = null;
    private boolean reservedFlag = false;
    /**
     * Random value from the registered private key or from Auth_Sign. When it is non-null,
     * setUVToken adds it to the result under "userRandom".
     */
    private byte[] userRandom = null;


    static {
        // Runs once, when the class loads, so the JCAOS provider is installed before any
        // certificate is parsed.
        JCAOSProvider.installProvider(false);
    }

    /**
     * Static, so it must be set before the activity starts. startVerification passes it to each
     * new AuthWrapper.
     */
    private static ShowAuthViewCallback showAuthViewCallback = null;

    public static void setShowAuthViewCallback(ShowAuthViewCallback viewCallback) {
        UserLocalVerificationActivity.showAuthViewCallback = viewCallback;
    }

    /**
     * K-FIDO 인증 정보를 읽어 화면을 구성하고 인증 절차를 시작한다.
     * K-FIDO 비밀번호 및 K-FIDO 인증서 장애 발생 시 관련 처리를 한다.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 1, which sends the request down the Auth_Sign path.
        opType = getIntent().getIntExtra("opType", 1);

        // If reqBundle is null, the getByteArray call below throws a NullPointerException. The
        // outer catch then shows the generic error dialog.
        reqBundle = getIntent().getBundleExtra("reqBundle");
        fingerAlias = getIntent().getStringExtra("fingerAlias");
        try {
            // Only the language code "ko" switches the ErrorMessages texts to their Korean
            // variants. Every other locale keeps the English ones.
            Locale rCurrentLocale = getResources().getConfiguration().locale;
            String rCurrLang = rCurrentLocale.getLanguage();

            if (rCurrLang.equals("ko")) {
                this.korean = true;
            }

            //KFIDO 형태
            FAuthLog.debug(tag, ">>>K-FIDO 형태");
            cmdTlv = reqBundle.getByteArray("cmdTLV");
            certInfo = new KCertInfo(UserLocalVerificationActivity.this);
            Hashtable<String, Object> autOption = null;
            byte[] autOptionData = null;

            // The opType 0 path reads its options and verification type from static fields of
            // ASMRegisterHandler; the other path reads them from ASMAuthenticationHandler.
            if (opType == 0) {
                autOptionData = ASMRegisterHandler.localOption;
                verifyType = ASMRegisterHandler.userVerification;
            } else {
                autOptionData = ASMAuthenticationHandler.localOptionData;
                verifyType = ASMAuthenticationHandler.userVerification;
            }

            if (autOptionData != null) {
                // Each cast below expects its key to be present. A missing Integer or Boolean key
                // unboxes null and throws, which the outer catch reports as the generic error.
                autOption = (Hashtable<String, Object>) ConvertObject.ByteArrayToObject(autOptionData);
                if (autOption != null) {
                    maxFingerTry = (Integer) autOption.get("ReqAuth_MAXTryLocal");
                    fingerRetryCount = (Integer) autOption.get("ReqAuth_RetryLocal");
                    // A stored count that has already reached the limit restarts at zero. For
                    // example, with a maximum of 5 and a stored retry count of 5, the count
                    // becomes 0, so the user gets 5 new attempts.
                    if (fingerRetryCount >= maxFingerTry) {
                        fingerRetryCount = 0;
                    }
                    maxCertTry = (Integer) autOption.get("ReqAuth_MAXTryCertLocal");
                    certRetryCount = (Integer) autOption.get("ReqAuth_RetryCertLocal");
                    if (certRetryCount >= maxCertTry) {
                        certRetryCount = 0;
                    }
                    hideBack = (Boolean) autOption.get("ReqAuth_HideBackLocal");
                    //############################ DisalbeVerifyCert ############################
                    if (opType == 1) {
                        // This flag is read only on the sign path. When it is true, a cancelled
                        // biometric check is not followed by the certificate keypad.
                        disableVerifyCert = (Boolean) autOption.get("ReqAuth_DisalbeVerifyCert");
                    }
                    //############################ DisalbeVerifyCert ############################
                    fullScreenType = (Integer) autOption.get("ReqAuth_LocalFullScreen");
                    // Unlike the other keys, this one is optional: it is null-checked first, and
                    // checkBioState stays false when it is absent.
                    if (autOption.get("ReqAuth_CheckBioState") != null) {
                        checkBioState = (Boolean) autOption.get("ReqAuth_CheckBioState");
                    }
                }
            }

            if (opType == 0) {
                // A null command leaves hasKCert false, and the request then follows the plain
                // biometric path.
                KCertificateCmd kcertCmd = getKCertificateCmd();
                if (kcertCmd != null) {
                    short ret_val = certInfo.parseKCertInfo(kcertCmd);
                    // A code of 1001 or 9999 shows a dialog with callback 0. When alertListener
                    // runs for that code, it finishes the activity with the flag bundle.
                    if (ret_val == 1001) {
                        String noCertAlertMessage = this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
                        String noCertificateInFolder = ErrorMessages.certificateNotInFolder;
                        if (this.korean) {
                            noCertificateInFolder = ErrorMessages.certificateNotInFolderKo;
                        }
                        ShowDialog(this, noCertAlertMessage, noCertificateInFolder);
                    } else if (ret_val == 9999) {
                        String invalidParam = this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
                        String invalidCertParameter = ErrorMessages.invalidInfo;
                        if (this.korean) {
                            invalidCertParameter = ErrorMessages.invalidInfoKo;
                        }

                        ShowDialog(this, invalidParam, invalidCertParameter);
                    } else {
                        hasKCert = true;
                    }
                }
            } else {
                Auth_Sign authSign = new Auth_Sign();
                // The bundle's "regKey_KCertCMD" entry holds the certificate bytes. When it is
                // null, hasKCert stays false and setUVToken later passes a null password.
                Bundle bundle = authSign.preAuthProcess(UserLocalVerificationActivity.this, cmdTlv);
                byte[] respTlv = bundle.getByteArray("regKey_KCertCMD");

                if (respTlv != null) {
                    hasKCert = true;
                    certInfo.setAuth_SignCert(respTlv);
                }
            }

            // The layout must be set before any of the findViewById calls below. Otherwise they
            // return null.
            setContentView(AuthenticatorHelper.getLayoutResourceId(this, "auth_activity_user_verification"));

            /************************** keypad *******************************/
            SharedPreferences prefKeyOption = getSharedPreferences("DS_Keypad", 0);
            SharedPreferences.Editor editKeyOption = prefKeyOption.edit();
            int keyOpt = prefKeyOption.getInt("keyOption1", 201);

            if (keyOpt == 201) {
                editKeyOption.putInt("keyOption1", 200);
                editKeyOption.commit();
            }

            // The keypad receives hideBack and keypadListener, so every keypad button press
            // arrives in onClickViewBtn.
            keypad = new VKeypadWrapper(UserLocalVerificationActivity.this, hideBack, keypadListener);

            try {
                // If initialisation throws, only an alert with callback 0 is shown. Dismissing
                // that alert finishes the activity through alertListener.
                keypad.initVKeypad("WfR2tx8LxrycSs2GTawKXhcWCZnmcfO/1S5Kl380BNq+6Ngu7jiTQ/YMf9YykUSQkQ1mXLJrqrVausUQtg5CfzlwpR5LlBiQzxqUddTLLppNthDD18NktDf6c3vTWssTRABzdqAhQhfxFJt+huZrvWBa6oMDERgmQP9DAnN+Zik7OT0n9CpuCJR5vXKq/aiR6JLyc1NV5wHt2enJOj7k+HCTehGcZdA3NDynPAchtbVCabJOULH58a5gBIkbJxc5SWPCnF2FKWQs09w4nz4GVmjLUquTIkXARfl4OsNTwwS4EP/pLC45wdBoECd9PufBdOgfkjTFwfC+vEq+acsf/Q==");

            } catch (Exception e) {
                FAuthLog.debug(tag, " start keypad error : " + e.getMessage());
                String noVirtualKeypadAlertMessage = this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
                String noVirtualKeypad = ErrorMessages.noVirtualKeypad;
                if (this.korean) {
                    noVirtualKeypad = ErrorMessages.noVirtualKeypadKo;
                }

                ShowDialog(this, noVirtualKeypadAlertMessage, noVirtualKeypad);
            }
            /************************** keypad *******************************/

            // 패스코드 입력 필드.
            passcodeEdit = (EditText) findViewById(AuthenticatorHelper.getIdResourceId(this, "etxt_auv_passcode"));
            // TYPE_NULL together with setFocusable(false) keeps the system soft keyboard away. A
            // tap on the field reaches onClick, which opens the secure keypad instead.
            passcodeEdit.setInputType(InputType.TYPE_NULL);
            passcodeEdit.setFocusable(false);
            passcodeEdit.setOnClickListener(this);

            editLayout = (LinearLayout) findViewById(AuthenticatorHelper.getIdResourceId(this, "editLayout"));
            certDnView = (TextView) findViewById(AuthenticatorHelper.getIdResourceId(this, "certDN"));
            certTypeView = (TextView) findViewById(AuthenticatorHelper.getIdResourceId(this, "certType"));
            issuerDnView = (TextView) findViewById(AuthenticatorHelper.getIdResourceId(this, "issuerDN"));
            expireDateView = (TextView) findViewById(AuthenticatorHelper.getIdResourceId(this, "expireDate"));
            authIcon = (ImageView) findViewById(AuthenticatorHelper.getIdResourceId(this, "imAuthIcon"));
            authIcon.setOnClickListener(this);

            // 인증서 정보를 표시한다.
            this.showCertInfo(certInfo.getSignCert());

            if (hideBack) {
                RelativeLayout localVerif_Layout = (RelativeLayout) findViewById(AuthenticatorHelper.getIdResourceId(this, "LocalVerif_Layout"));
                localVerif_Layout.setVisibility(View.INVISIBLE);
            }

            // The static helpers are replaced on every onCreate, so onStopLocalVerify always acts
            // on the most recently created instance's helpers.
            asmDbHelper = ASMDBHelper.getInstance(this);
            authDbHelper = AuthDBHelper.getInstance(this);

            if (this.opType == 0) {
                // 등록 시에는 키패드로 인증서 비밀번호를 먼저 입력받는다.
                showKeypad();
            } else {
                startVerification();
            }
        } catch (Exception e1) {

            // Fallback for any exception thrown during setup. The exception message is appended so
            // that the dialog shows the cause.
            String unknownError = "An error has occurred in the local authentication device.\nplease check it again.(1 " + e1.getMessage() + ")";

            if (this.korean) {
                unknownError = "로컬인증장치에 오류가 발생하였습니다.\n확인 후 다시 이용해 주세요.(" + e1.getMessage() + ")";
            }

            ShowDialog(this, this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle")), unknownError);
        }
    }

    /**
     * dp 값을 픽셀로 변환한다.
     *
     * @param dp
     */
    public float dpToPixel(float dp) {
        // Converts using the display density. For example, 75 dp at a density of 2.0 gives 150 px.
        Resources res = this.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px;
    }

    /**
     * 키패드를 보여준다.
     */
    private void showKeypad() {
        // The input row is shown again, because startVerification hides it once a certificate is
        // present.
        editLayout.setVisibility(View.VISIBLE);

        // An open keypad is closed first, so openKeypad always starts from a closed state.
        if (keypad.isKeypadOpen()) {
            keypad.closeKeypad();
        }

        keypad.openKeypad(requestCode);

        // The first resize may see a title_box height of 0, because layout has not run yet.
        // resizeScrollView then falls back to 75 dp.
        resizeScrollView(true);


        final LinearLayout titleBox = (LinearLayout) this.findViewById(AuthenticatorHelper.getIdResourceId(UserLocalVerificationActivity.this, "title_box"));
        try {
            // This one-shot listener waits for the next layout pass, resizes again with the real
            // title height, and then removes itself.
            titleBox.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            resizeScrollView(true);

                            // Removal uses removeOnGlobalLayoutListener from Jelly Bean onward and
                            // the older misspelled method before that.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                titleBox.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                titleBox.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * 키패드를 숨긴다.
     */
    private void hideKeypad() {
        // Nothing happens while hideBack is set. In that mode the keypad stays open and the scroll
        // view is never resized.
        if (keypad.isKeypadOpen() && !hideBack) {
            keypad.closeKeypad();

            resizeScrollView(false);
        }
    }

    /**
     * 스크롤뷰 크기를 화면에 맞게 조절
     *
     * @param isOpen
     */
    private void resizeScrollView(boolean isOpen) {
        // With hideBack set, the scroll view keeps its layout height.
        if (!hideBack) {

            int orientHeight = 0;
            DisplayMetrics displaymetrics = this.getResources().getDisplayMetrics();
            // In landscape this uses heightPixels and in portrait widthPixels, which in both cases
            // is the shorter screen side. Any other orientation leaves the value at 0.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientHeight = displaymetrics.heightPixels;
            } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientHeight = displaymetrics.widthPixels;
            }

            if (orientHeight > 0) {
                // Half of the shorter side is the space left above an open keypad. For example,
                // 1080 px becomes 540 px.
                orientHeight = (orientHeight) / 2;
            }

            ScrollView scrollView = (ScrollView) this.findViewById(AuthenticatorHelper.getIdResourceId(this, "userVerifyInfoScroll"));
            ViewGroup.LayoutParams params = scrollView.getLayoutParams();

            LinearLayout tempTitleBox = (LinearLayout) findViewById(AuthenticatorHelper.getIdResourceId(this, "title_box"));
            int top_h = tempTitleBox.getHeight();

            // A height of 0 means title_box has not been laid out yet, so a 75 dp estimate is used
            // instead.
            if (top_h == 0) {
                top_h = (int) dpToPixel(75.0f);
            }

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (isOpen == true) {
                    if (orientHeight > 0) {
                        // Landscape with the keypad open: the scroll view gets the half screen
                        // minus the title. For example, 540 − 150 = 390 px. If no orientation was
                        // found, it gets a fixed 150 dp.
                        params.height = orientHeight - top_h;
                    } else {
                        params.height = (int) dpToPixel(150.0f);
                    }
                } else {
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait always fills the parent, whether the keypad is open or not.
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            // This is applied even when neither orientation matched. In that case the height is
            // unchanged.
            scrollView.setLayoutParams(params);
        }
    }

    /**
     * cmdTlv로부터 K-인증서 명령을 얻어온다.
     */
    private KCertificateCmd getKCertificateCmd() throws Exception {
        KCertificateCmd kcertCmd = null;
        Auth_Register authRegister = new Auth_Register();
        // A null bundle from preRegiProcess throws "error element", which onCreate's outer catch
        // turns into the generic error dialog.
        Bundle bundle = authRegister.preRegiProcess(UserLocalVerificationActivity.this, cmdTlv);

        if (bundle == null) {
            throw new Exception("error element");
        }

        byte[] result = bundle.getByteArray("regKey_KCertCMD");

        if (result != null) {
            try {
                // A decode failure is only printed. The method then returns null, so hasKCert
                // stays false.
                kcertCmd = KCertificateCmd.decode(result);
            } catch (AuthException e) {
                e.printStackTrace();
            }
        }

        return kcertCmd;
    }

    /**
     * 사용자 서명 인증서 정보를 보여준다.
     */
    private void showCertInfo(X509Certificate c) {
        if (c != null) {
            String subjectDN = "";
            String issuerDN = "";
            String policy = "";
            String expireDate = "";

            // Each field is parsed inside its own try, so a failure leaves only that one label
            // empty.
            try {
                String subjectRDN = c.getSubjectDN().getName();
                int comma = subjectRDN.indexOf(",");
                // Keeps the text between the third character and the first comma. For example,
                // "CN=abc,OU=x" gives "abc". With no comma, indexOf returns −1 and substring
                // throws, so the field stays empty.
                subjectDN = subjectRDN.substring(3, comma);
            } catch (Exception e) {
            }

            try {
                String issuerRDN = c.getIssuerDN().getName();
                int comma = issuerRDN.indexOf(",");
                String issuerCN = issuerRDN.substring(3, comma);
                // The issuer name is cut the same way as the subject, then passed to
                // KFidoCertUtil.formatIssuer for display.
                issuerDN = KFidoCertUtil.formatIssuer(issuerCN);
            } catch (Exception e) {
            }

            try {
                // Only the first policy identifier is used. formatPolicy turns the OID string into
                // the displayed certificate type.
                String policyOID = c.getCertificatePolicies().getPolicyIdentifier(0).toString();
                policy = KFidoCertUtil.formatPolicy(policyOID);
            } catch (Exception e) {
            }

            try {
                String settingFormat = "yyyyMMddHHmmss";
                String displayFormat = "yyyy년 MM월 dd일";
                Date notAfter = c.getNotAfter();
                SimpleDateFormat dateFormat = new SimpleDateFormat(settingFormat);
                dateFormat = new SimpleDateFormat(displayFormat);
                // The expiry date is shown in the Korean year, month, day pattern, whatever the
                // device locale is.
                expireDate = dateFormat.format(notAfter);
            } catch (Exception e) {
            }

            this.certDnView.setText(subjectDN);
            // Each label is HTML, so the value after the fixed Korean caption is shown in a black
            // font tag.
            this.issuerDnView.setText(Html.fromHtml(new StringBuilder().append("발급자 : ").append("<font color=\"").append("#000000").append("\">").append(issuerDN).append("</font>").toString()));
            this.certTypeView.setText(Html.fromHtml(new StringBuilder().append("종  류 : ").append("<font color=\"").append("#000000").append("\">").append(policy).append("</font>").toString()));
            this.expireDateView.setText(Html.fromHtml(new StringBuilder().append("만료일 : ").append("<font color=\"").append("#000000").append("\">").append(expireDate).append("</font>").toString()));
        }
    }

    /**
     * 사용자가 취소 버튼을 누른 경우 처리.
     */
    public void onClickCancel(View view) {
        // The keypad is released before the result is delivered, because the activity finishes
        // right after.
        if (keypad != null) {
            keypad.finalVKeypad();
        }

        Intent intent = new Intent();
        /*############################ Custom 값 전달 ############################*/
        Bundle extra = new Bundle();
        // The current retry counters go back with the cancel result, so the host can carry them
        // into the next request.
        byte[] byteKey = buildResultExtras();
        extra.putByteArray("Key_Extra_Data", byteKey);
        /*############################ Custom 값 전달 ############################*/
        extra.putBoolean("usercancel", true);
        intent.putExtra("bundle_uvresult", extra);
        // A cancel is still delivered as RESULT_OK. The "usercancel" flag inside "bundle_uvresult"
        // is what marks it.
        resultHelper.deliverResult(hostActivity, Activity.RESULT_OK, intent);

        this.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * 사용자가 확인 버튼을 누른 경우(키패드에 입력완료 버튼)
     */
    public void onClickConfirm(View view) {
        // The keypad is closed before its buffer is read. getEncryptData is still called on the
        // closed keypad.
        hideKeypad();

        byte[] bPasscode = null;
        try {
            byte[] encData = keypad.getEncryptData();
            if (encData != null) {
                bPasscode = keypad.getDecryptData(encData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A read failure shows an alert with callback 0, which finishes with the flag bundle.
            // No token is attempted.
            ShowDialog(this, this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle")), ErrorMessages.readKeypadError);
            return;
        }

        if (bPasscode != null) {
            if (opType == 0) {
                short result = 0;

                // A result of 0 means the password matched the certificate's private key. Any
                // other code goes to handleAuthError, where 1003 leads to a keypad retry.
                result = certInfo.verfiySignPriKey(bPasscode);
                if (result == 0) {
                    // This wipe happens after startVerification returns. On success, the
                    // AuthWrapper callback reads the password from the keypad again through
                    // readKeypadData.
                    startVerification();
                    if (bPasscode != null) {
                        for (int i = 0; i < bPasscode.length; i++) {
                            bPasscode[i] = (byte) 0x00;
                        }
                    }
                } else {
                    handleAuthError(result);
                }
            } else {
                // On the sign path the typed password goes straight to token creation, and
                // processVerification wipes it.
                setUVToken(bPasscode);
            }
        } else {
            // A null passcode is reported only in hideBack mode, through callback 1003, which
            // reopens the keypad. In the other mode nothing happens.
            if (hideBack) {
                String certPrivateKeyNotInFolderAlertMessage = this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
                String certPrivateKeyNotInFolder = ErrorMessages.certPrivateKeyNotInFolder;
                if (this.korean) {
                    certPrivateKeyNotInFolder = ErrorMessages.certPrivateKeyNotInFolderKo;
                }

                ShowDialog(this, certPrivateKeyNotInFolderAlertMessage, certPrivateKeyNotInFolder, (short) 1003);

            }
        }
    }

    /**
     * 인증 정보를 생성한다.
     *
     * @throws Exception
     */
    private byte[] processVerification(byte[] password) throws Exception {
        byte[] resp = null;

        if (opType == 0) {
            Auth_Register authRegister = new Auth_Register();

            // The three null arguments are passed as they are. This call only needs the shared
            // handler to read the attestation key from.
            ASMReqResAttestKeyHandler attestKeyHandler = ASMReqResAttestKeyHandler.getInstance(this, null, null, null);
            byte[] attestFullKey = attestKeyHandler.getPartKey();
            Object ob = attestKeyHandler.getSyncToken();

            // If the key is not ready yet, the code synchronises on the handler's token. This
            // blocks only while another thread holds that monitor, then reads the key once more.
            if (attestFullKey == null && ob != null) {
                synchronized (ob) {
                    attestFullKey = attestKeyHandler.getPartKey();
                }
            }

            if (attestFullKey != null) {
                // The password and the attestation key are used together here to build the
                // registration response from cmdTlv and certInfo.
                resp = authRegister.process(this, cmdTlv, certInfo, null, password, attestFullKey);

                try {
                    // The random value is read from the newly registered private key. Any failure
                    // on this chain is ignored, and userRandom stays as it was.
                    userRandom = certInfo.getKRegCert().getSignPriKey().getRandom();

                    if (userRandom != null) {
                        FAuthLog.debug(tag, " ** 최초 userRandom length : " + userRandom.length);
                    }
                } catch (Exception e) {

                }

            } else {
                // Without an attestation key, processing goes on with defaultResponse. setUVToken
                // later flags this with "Key_AttestationKey".
                resp = defaultResponse;
            }
        } else {
            Auth_Sign authSign = new Auth_Sign();

            // The password is passed only while local verification has not succeeded yet, which is
            // the keypad fallback path. After AuthWrapper succeeds, null and the true flag are
            // passed instead.
            if (hasKCert && !localVerified) {
                resp = authSign.process(this, cmdTlv, false, password, false, certInfo.getSignCert());
            } else {
                resp = authSign.process(this, cmdTlv, false, null, true, certInfo.getSignCert());

                userRandom = authSign.getRandom();

                if (userRandom != null) {
                    FAuthLog.debug(tag, " ** 최초 userRandom length : " + userRandom.length);
                }
            }
        }

        // The array is zeroed in place, so the caller's copy is wiped too. This happens even when
        // the password came from onClickConfirm.
        if (password != null) {
            for (int i = 0; i < password.length; i++) {
                password[i] = (byte) 0x00;
            }
        }

        return resp;
    }

    /**
     * 인증 실패 시 처리.
     */
    private void handleAuthError(short errCode) {
        // Only 1003 (certificate password) and 1004 (biometric) count as retries. Every other code
        // ends in a one-time alert with callback 0.
        if (errCode == 1003 || errCode == 1004) {
            passcodeEdit.setText("");
            if (errCode == 1004) {
                fingerRetryCount++;
                // A biometric failure resets localVerified, so that a later sign call passes the
                // keypad password again.
                localVerified = false;
            } else {
                certRetryCount++;
            }

            String title = this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
            String msg;
            // The limit check uses equality after the increment. For example, with a maximum of 5,
            // a count going from 4 to 5 shows the final message with callback 0 and then finishes
            // with notMatchPW or notRegiFinger set.
            if (certRetryCount == maxCertTry || fingerRetryCount == maxFingerTry) {
                hideKeypad();
                if (errCode == 1004) {
                    fingerNotRegistered = true;
                    msg = this.getString(AuthenticatorHelper.getStringResourceId(this, "Invaild_Reg_Finger"));
                    // The string resources take format arguments: the limit in this branch, and
                    // the count and limit in the retry branch below.
                    msg = String.format(msg, maxFingerTry);
                } else {
                    pwMismatch = true;
                    msg = this.getString(AuthenticatorHelper.getStringResourceId(this, "Invaild_Cert_PW"));
                    msg = String.format(msg, maxCertTry);
                }
                ShowDialog(this, title, msg);
            } else {
                if (errCode == 1004) {
                    msg = this.getString(AuthenticatorHelper.getStringResourceId(this, "Invalid_Finger_Retry"));
                    msg = String.format(msg, fingerRetryCount, maxFingerTry);
                } else {
                    msg = this.getString(AuthenticatorHelper.getStringResourceId(this, "Invalid_CertPW_Retry"));
                    msg = String.format(msg, certRetryCount, maxCertTry);
                }

                // The error code doubles as the callback code. alertListener answers 1004 by
                // restarting verification and 1003 by reopening the keypad.
                ShowDialog(this, title, msg, errCode);
            }
        } else if (errCode == 9999) {
            String invalidCertString = this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
            String invalidCertificate = ErrorMessages.invalidCertificate;
            if (this.korean) {
                invalidCertificate = ErrorMessages.invalidCertificateKo;
            }

            ShowDialog(this, invalidCertString, invalidCertificate);
        } else if (errCode == 1001) {
            String invalidCertString = this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
            String privateKeyNotfound = ErrorMessages.privateKeyNotInFolder;
            if (this.korean) {
                privateKeyNotfound = ErrorMessages.privateKeyNotInFolderKo;
            }

            ShowDialog(this, invalidCertString, privateKeyNotfound);
        } else {
            String unknownError = this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
            String unknownErrorKo = ErrorMessages.unknownError;
            if (this.korean) {
                unknownErrorKo = ErrorMessages.unknownErrorKo;
            }

            ShowDialog(this, unknownError, unknownErrorKo);
        }
    }

    /**
     * UVToken 생성
     */
    public void setUVToken(byte[] password) {
        byte[] resp = null;

        try {
            // Errors are sorted by exception message. INVALID_BIO_VERIFY becomes 1004,
            // INVALID_PW_VERIFY becomes 1003, an attestation-key message gets its own alert, and
            // anything else gets the unknown-error alert.
            resp = processVerification(password);
        } catch (Exception e1) {
            e1.printStackTrace();
            if ("INVALID_BIO_VERIFY".equalsIgnoreCase(e1.getMessage())) {
                handleAuthError((short) 1004);
            } else {
                if ("INVALID_PW_VERIFY".equalsIgnoreCase(e1.getMessage())) {
                    handleAuthError((short) 1003);
                } else {
                    if (e1.getMessage() != null && e1.getMessage().contains("CAN NOT FIND Attestation FullKey")) {
                        String invalidCertString = this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
                        String privateKeyNotfound = "Attestation FullKey를 찾을 수 없습니다.";


                        ShowDialog(this, invalidCertString, privateKeyNotfound);
                    } else {
                        String unknownError = this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
                        String unknownErrorKo = ErrorMessages.unknownError;
                        if (this.korean) {
                            unknownErrorKo = ErrorMessages.unknownErrorKo;
                        }
                        ShowDialog(this, unknownError, unknownErrorKo);

                    }
                }
            }
            // After an error no result is delivered. The activity stays open until an alert
            // callback continues or finishes it.
            return;
        }

        byte[] uvToken = null;

        if (opType == 0) {
            // The opType 0 path issues a new verification token. The sign path instead stores the
            // token taken from the request's cmdTlv.
            uvToken = UserVerificationTokenHelper.issueUserVerificationToken(this);
        } else {
            Auth_Sign authSign = new Auth_Sign();
            byte[] userVerifyToken = authSign.getReqUVToken(this, cmdTlv);

            uvToken = UserVerificationTokenHelper.storeUserVerificationToken(this, userVerifyToken);
        }

        Intent intent = new Intent();
        Bundle extra = new Bundle();
        // A null token is reported as an internal error, with a short toast. No response data is
        // attached in that case.
        if (uvToken == null) {
            extra.putBoolean("usercancel", false);
            extra.putBoolean("internalerror", true);
            Toast.makeText(this, "인증장치 내부 에러가 발생하였습니다.", Toast.LENGTH_SHORT).show();
        } else {
            //AttestationKey를 얻지 못한 경우 결과에 표시한다.
            if (resp != null && resp.length == 3 && resp[1] == defaultResponse[1] && resp[2] == defaultResponse[2])
                extra.putBoolean("Key_AttestationKey", true);

            extra.putBoolean("usercancel", false);
            extra.putBoolean("internalerror", false);
            extra.putBoolean("userverification", true);
            // The counters are reset before buildResultExtras runs below, so a successful result
            // always reports both counts as zero.
            fingerRetryCount = 0;
            certRetryCount = 0;

            extra.putByteArray("uvtoken", uvToken);

            extra.putByteArray("bundle_respTLV", resp);

            if (userRandom != null) {
                extra.putByteArray("userRandom", userRandom);
            }
        }

        // The keypad field is cleared after finalVKeypad, so later calls that check keypad for
        // null skip it.
        if (keypad != null) {
            keypad.finalVKeypad();
            keypad = null;
        }

        /*############################ Custom 값 전달 ############################*/
        byte[] byteKey = buildResultExtras();
        extra.putByteArray("Key_Extra_Data", byteKey);
        /*############################ Custom 값 전달 ############################*/

        intent.putExtra("bundle_uvresult", extra);

        FAuthLog.debug(tag, "[UserLocalVerificationActivity] 종료 ! 콜백 보냄 ");

        resultHelper.deliverResult(hostActivity, Activity.RESULT_OK, intent);

        this.finish();
        overridePendingTransition(0, 0);

    }

    /**
     * Static, so that onStopLocalVerify and alertListener's code 12 reach the wrapper.
     * startVerification replaces it on every call.
     */
    private static AuthWrapper authWrapper = null;

    private Auth_callback authCallback = new Auth_callback() {
        @Override
        public void onResultVerify(boolean result, String extra) {

            TimeUtil.timeEnd(" 인증장치 인증 완료 ");
            FAuthLog.debug(tag, "[UserLocalVerificationActivity] 인증장치 인증 완료 ");

            // On success with a certificate, opType 0 reads the password again from the keypad,
            // because onClickConfirm already wiped its own copy. The sign path passes null
            // instead.
            if (result) {
                //K-FIDO 형태이고 인증서없을가능성이 있다.
                if (hasKCert == true) {
                    localVerified = true;
                    if (opType == 0) {
                        byte[] bPasscode = readKeypadData();

                        // A null read stops here without a result. readKeypadData has already
                        // shown an alert when it caught an exception.
                        if (bPasscode != null) {
                            setUVToken(bPasscode);
                        }
                    } else {
                        setUVToken(null);
                    }

                } else {//일반FIDO 형태이고 단말에 생체정보 등록이 되어 있음.
                    FAuthLog.debug(tag, "일반FIDO 요청");
                    setUVToken(null);
                }
            } else {
                // A user cancel on the sign path with a certificate falls back to the keypad,
                // unless certificate verification is disabled. In all other cases it finishes as a
                // user cancel.
                if (result == false && extra.equalsIgnoreCase("AuthResult_UserCancel")) {

                    if (opType != 0 && hasKCert) {

                        if (disableVerifyCert == false) {
                            showKeypad();
                            // The icon is shown again, so tapping it through onClick can restart
                            // biometric verification.
                            authIcon.setVisibility(View.VISIBLE);
                        } else {
                            userCancelled = true;
                            alertListener.onResult((short) 0);
                        }

                    } else {
                        userCancelled = true;
                        alertListener.onResult((short) 0);
                    }
                } else if (result == false && extra.equalsIgnoreCase("AuthResult_Locking_Wait")) {
                    // This case alone finishes directly, building the same flag bundle as
                    // alertListener's final branch with notMatchFinger set.
                    fingerMismatch = true;
                    if (keypad != null) {
                        keypad.finalVKeypad();
                    }

                    Intent intent = new Intent();
                    /*############################ Custom 값 전달 ############################*/
                    Bundle extra1 = new Bundle();
                    byte[] byteKey = buildResultExtras();
                    extra1.putByteArray("Key_Extra_Data", byteKey);
                    /*############################ Custom 값 전달 ############################*/
                    extra1.putBoolean("notMatchPW", pwMismatch);
                    extra1.putBoolean("notRegiFinger", fingerNotRegistered);
                    extra1.putBoolean("notMatchFinger", fingerMismatch);
                    extra1.putBoolean("mNotRegistAuth", notRegistered);
                    extra1.putBoolean("usercancel", userCancelled);
                    extra1.putBoolean("internalerror", false);
                    extra1.putBoolean("selectrereg", selectReRegister);
                    extra1.putBoolean("fingerChange", fingerChanged);
                    extra1.putBoolean("maxLockOver", maxLockOver);
                    extra1.putBoolean("ignoreMaxLockCountSet", ignoreMaxLockCountSet);
                    extra1.putBoolean("fingerLock", false);
                    intent.putExtra("bundle_uvresult", extra1);

                    resultHelper.deliverResult(hostActivity, Activity.RESULT_OK, intent);

                    UserLocalVerificationActivity.this.finish();
                    overridePendingTransition(0, 0);

                    return;
                } else if (result == false && extra.equalsIgnoreCase("AuthResult_MaxLockCountOver")) {
                    // Each of the following result strings sets its own flag and then finishes
                    // through alertListener's default branch with code 0.
                    maxLockOver = true;
                    alertListener.onResult((short) 0);
                } else if (result == false && extra.equalsIgnoreCase("AuthResult_IngnoreMaxLockCountSet")) {
                    ignoreMaxLockCountSet = true;
                    alertListener.onResult((short) 0);
                } else if (result == false && extra.equalsIgnoreCase("AuthResult_ResetCallback")) {
                    selectReRegister = true;
                    alertListener.onResult((short) 0);
                } else if (result == false && extra.equalsIgnoreCase("AuthResult_TimeOut")) { //타임아웃시 처리 케이스
                    // A timeout is reported the same way as a user cancel.
                    userCancelled = true;
                    alertListener.onResult((short) 0);
                } else if (result == false && extra.equalsIgnoreCase("AuthResult_FingerChange")) {
                    fingerChanged = true;
                    alertListener.onResult((short) 0);
                } else {//인증 실패 시 서명 요청이면 키패드 호출.
                    // A failed biometric check in sign mode with a K certificate falls back to the
                    // keypad. Otherwise it is reported as a user cancel.
                    if (opType == 1 && hasKCert) {
                        showKeypad();
                        authIcon.setVisibility(View.VISIBLE);
                    } else {
                        userCancelled = true;
                        alertListener.onResult((short) 0);
                    }
                }
            }
        }

        @Override
        public void onResultRegister(boolean result, String extra) {
            TimeUtil.timeEnd(" 인증장치 최초 등록 완료 ");
            FAuthLog.debug(tag, "[UserLocalVerificationActivity] 인증장치  최초 등록  완료 ");
            // After a successful first registration of the authenticator, the keypad password is
            // read again and passed on to create the token.
            if (result) {
                TimeUtil.timeEnd("Authenticator Register view");
                FAuthLog.debug(tag, "일반FIDO 요청");
                byte[] bPasscode = readKeypadData();

                if (bPasscode != null) {
                    setUVToken(bPasscode);
                }
            } else {
                // Any registration failure is reported as a user cancel.
                userCancelled = true;
                alertListener.onResult((short) 0);
            }

        }
    };

    private AlertDialogFragment.ResultListener alertListener = new AlertDialogFragment.ResultListener() {
        @Override
        public void onResult(short resultCode) {
            // Dispatches on the callback code stored with each alert: 1004 retries verification,
            // 1003 reopens the keypad, and 12 starts authenticator registration. Every other code,
            // including 0, finishes with the flag bundle.
            if (resultCode == 1004) {
                startVerification();
            } else if (resultCode == 1003) {
                showKeypad();
            } else if (resultCode == 12) {
                // This uses the static wrapper, so it acts on the wrapper created by the most
                // recent startVerification.
                authWrapper.reqRegVerification();
            } else {
                if (keypad != null) {
                    keypad.finalVKeypad();
                }

                Intent intent = new Intent();
                /*############################ Custom 값 전달 ############################*/
                Bundle extra = new Bundle();
                // The status flags and the retry counters are sent together, so the host sees both
                // why the check ended and how many attempts were used.
                byte[] byteKey = buildResultExtras();
                extra.putByteArray("Key_Extra_Data", byteKey);
                /*############################ Custom 값 전달 ############################*/
                extra.putBoolean("notMatchPW", pwMismatch);
                extra.putBoolean("notRegiFinger", fingerNotRegistered);
                extra.putBoolean("notMatchFinger", fingerMismatch);
                extra.putBoolean("mNotRegistAuth", notRegistered);
                extra.putBoolean("usercancel", userCancelled);
                extra.putBoolean("internalerror", false);
                extra.putBoolean("selectrereg", selectReRegister);
                extra.putBoolean("fingerChange", fingerChanged);
                extra.putBoolean("maxLockOver", maxLockOver);
                extra.putBoolean("ignoreMaxLockCountSet", ignoreMaxLockCountSet);
                extra.putBoolean("fingerLock", false);
                intent.putExtra("bundle_uvresult", extra);

                resultHelper.deliverResult(hostActivity, Activity.RESULT_OK, intent);

                UserLocalVerificationActivity.this.finish();
                overridePendingTransition(0, 0);
            }
        }
    };

    private void startVerification() {
        // A new wrapper is made on every call, including retries. The static field then points at
        // the newest one.
        authWrapper = new AuthWrapper(this, authCallback);
        authWrapper.setFullScreenType(fullScreenType);
        authWrapper.setShowAuthViewCallback(showAuthViewCallback);

        try {
            // verifyType values map to wrapper modes: 2 is fingerprint, 128 pattern, 4 passcode
            // and 8 voice. Any other value shows an alert with callback 0 and returns.
            if (verifyType == 2) {
                FAuthLog.debug(tag, "VerifyType : FingerPrint(" + verifyType + ")");
                authWrapper.setUserVerificationType(AuthUtill.AUTH_FINGER);
            } else if (verifyType == 128) {
                FAuthLog.debug(tag, "VerifyType : Pattern(" + verifyType + ")");
                authWrapper.setUserVerificationType(AuthUtill.AUTH_PATTERN);
            } else if (verifyType == 4) {
                FAuthLog.debug(tag, "VerifyType : PassCode(" + verifyType + ")");
                authWrapper.setUserVerificationType(AuthUtill.AUTH_PASSCODE);
            } else if (verifyType == 8) {
                FAuthLog.debug(tag, "VerifyType : VoicePrint(" + verifyType + ")");
                authWrapper.setUserVerificationType(AuthUtill.AUTH_VOICE);
            } else {
                ShowDialog(this, this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle")), this.getString(AuthenticatorHelper.getStringResourceId(this, "CannotUseFingerPrint")));
                return;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        switch (authWrapper.checkAuthState()) {
            case AuthUtill.STATE_ABLE_USER:
                // With a certificate, the password row is hidden during biometric verification. If
                // the wrapper reports its fingerprint view hidden, the certificate box is hidden
                // as well.
                if (hasKCert) {
                    editLayout.setVisibility(View.GONE);
                    if (AuthWrapper.fingerPrintIsHidden) {
                        View certBox = findViewById(AuthenticatorHelper.getIdResourceId(this, "cert_box"));
                        certBox.setVisibility(View.GONE);
                    }
                }
                // The bio-state flag from the options and the alias from the intent are passed on.
                // Results come back through authCallback.onResultVerify.
                authWrapper.setFingerStateCheck(checkBioState, fingerAlias);// 등록된 지문검증 실행.
                authWrapper.setRequestOpType(this.opType);
                authWrapper.reqVerify();
                break;
            case AuthUtill.STATE_NEED_REGI_AUTH:
                if (hasKCert) {
                    editLayout.setVisibility(View.GONE);
                    if (AuthWrapper.fingerPrintIsHidden) {
                        View certBox = findViewById(AuthenticatorHelper.getIdResourceId(this, "cert_box"));
                        certBox.setVisibility(View.GONE);
                    }
                }

                // For fingerprint, the alert uses callback 12, so acknowledging it calls
                // reqRegVerification. On the opType 0 path registration starts directly; on the
                // sign path the request ends with notRegistered set.
                if (verifyType == 2) {
                    ShowDialog(this, this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle")), this.getString(AuthenticatorHelper.getStringResourceId(this, "fip_m_notreg")), (short) 12);
                }
                //DO_REGISTRATION 일경우 onResultRegister()함수를 호출해서 등록후 처리. AuthResult_UserCancel 취소동일한 처리.
                else if (opType == 0) {
                    authWrapper.reqRegVerification();
                } else {
                    notRegistered = true;
                    alertListener.onResult((short) 0);
                }
                break;
            case AuthUtill.STATE_UNABLE_USER:
                // An unusable state and any unknown state show the same device alert with callback
                // 0, which finishes the activity.
                String deviceNotSupported = this.getString(AuthenticatorHelper.getStringResourceId(this, "EnableDevice"));
                ShowDialog(this, this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle")), deviceNotSupported);
                break;
            default:
                deviceNotSupported = this.getString(AuthenticatorHelper.getStringResourceId(this, "EnableDevice"));
                ShowDialog(this, this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle")), deviceNotSupported);
                break;
        }
    }

    public static void onStopLocalVerify() {
        // Static entry point: it ends any open transaction on both DB helpers and stops the
        // current wrapper. It does nothing for helpers or a wrapper that were never created.
        if (authDbHelper != null && authDbHelper.isTransaction()) {
            authDbHelper.endTransaction();
        }

        if (asmDbHelper != null && asmDbHelper.isTransaction()) {
            asmDbHelper.endTransaction();
        }

        if (authWrapper != null) {
            FAuthLog.debug("TAG", ">>>>> Local Verify Process Stop");
            authWrapper.stopVerifyProcess();
        }
    }

    /**
     * 키패드로부터 입력 정보를 읽어온다.
     */
    private byte[] readKeypadData() {
        byte[] passcode = null;
        try {
            //keypad 이용한 사용자 패스코드 입력 시 사용 한다.
            byte[] encData = keypad.getEncryptData();
            // If an exception is thrown, null is returned after an alert with callback 0. Callers
            // treat null as "stop here".
            passcode = keypad.getDecryptData(encData);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog(this, this.getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle")), ErrorMessages.readKeypadError);
        }

        return passcode;
    }


    /**
     * Alert
     *
     * @param act
     * @param title
     * @param message
     */
    public void ShowDialog(Activity act, String title, String message) {
        // Callback 0 means that dismissing the alert finishes the activity through alertListener's
        // default branch.
        ShowDialog(act, title, message, (short) 0);
    }

    /**
     * Alert
     *
     * @param act
     * @param title
     * @param message
     * @param callbackCode 지정된 스트링 val 참조.(연쇄적으로 실행시킬 코드 값 )
     */
    public void ShowDialog(Activity act, String title, String message, short callbackCode) {
        final AlertDialogFragment dialog = new AlertDialogFragment(title, message, callbackCode, alertListener);
        // Not cancelable, so the alert can only be left through its own callback and never skips
        // the alertListener dispatch.
        dialog.setCancelable(false);

        try {
            // commitAllowingStateLoss lets the alert be added even after state was saved.
            this.getFragmentManager().beginTransaction().add(dialog, "Auth_LocalAlert").commitAllowingStateLoss();
        } catch (IllegalStateException ima) {
            // If committing throws IllegalStateException, the alert is shown again after 200 ms on
            // a Handler bound to the current thread's looper.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    dialog.show(UserLocalVerificationActivity.this.getFragmentManager(), "Auth_LocalAlert");
                }
            };
            handler.postDelayed(r, 200);
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the icon closes the keypad and starts a new biometric attempt. Tapping the
        // password field opens the keypad.
        if (view.getId() == AuthenticatorHelper.getIdResourceId(this, "imAuthIcon")) {
            hideKeypad();
            startVerification();
        } else if (view.getId() == AuthenticatorHelper.getIdResourceId(this, "etxt_auv_passcode")) {
            showKeypad();
        }
    }

    /**
     * 키패드 리스너
     */
    private VKeypadViewInterface keypadListener = new VKeypadViewInterface() {
        @Override
        public void onClickViewBtn(int btnType) {
            // Button 105 runs the confirm flow. Button 100 hides the keypad, or cancels the
            // request when hideBack is set.
            if (btnType == 105) {
                onClickConfirm(null);
            } else if (btnType == 100) {
                if (!hideBack) {
                    hideKeypad();
                } else {
                    onClickCancel(null);
                }
            } else {
                if (!hideBack) {
                    // Other buttons refresh the field with the keypad's dummy data, masked by
                    // PasswordTransformationMethod. The real input stays inside the keypad.
                    String dummy = keypad.getDummyData();
                    passcodeEdit.setText(dummy);
                    PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
                    passcodeEdit.setTransformationMethod(passwordTransformationMethod);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int rqCode, int resultCode, Intent data) {
        super.onActivityResult(rqCode, resultCode, data);

        // When the keypad reports back under requestCode, RESULT_OK is treated as a press of
        // button 105. Any other result cancels the request.
        if (rqCode == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                keypadListener.onClickViewBtn(105);
            } else {
                onClickCancel(null);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (keypad != null) {
            // The keypad is told about the new configuration first, then the scroll view is
            // resized to match whether the keypad is still open.
            keypad.setConfigurationScreen(newConfig);

            resizeScrollView(keypad.isKeypadOpen());
        }

        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the activity here. It only closes the
        // keypad, and not even that when hideBack is set.
        hideKeypad();
    }

    private byte[] buildResultExtras() {
        byte[] byteKey = null;
        Hashtable<String, Object> resultAuth = new Hashtable<String, Object>();
        // The same keys onCreate reads from the option data are used here. A count passed back
        // this way carries on, subject to the reset at the limit.
        resultAuth.put("ReqAuth_RetryLocal", fingerRetryCount);
        resultAuth.put("ReqAuth_RetryCertLocal", certRetryCount);
        byteKey = ConvertObject.objectToByteArray(resultAuth);

        return byteKey;
    }

    @Override
    protected void onResume() {
        // The transition is disabled on every resume, matching the transitions disabled when the
        // activity finishes.
        overridePendingTransition(0, 0);
        super.onResume();
    }
}
