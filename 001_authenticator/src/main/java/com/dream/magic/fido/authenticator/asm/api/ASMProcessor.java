/*
 * Receives ASM and K-FIDO requests as Intents, makes sure the local authenticators are installed,
 * then picks a request handler by the request's "message" extra. It starts that handler on the
 * main looper. The handler is kept in a shared field, and it is the target of every later event.
 * Those events are user-verification and certificate-selection results that come back through
 * finishCallback and handleActivityResult, plus the confirm and cancel buttons of the user-name
 * and transaction dialogs. The final answer goes out through the callback set by
 * setASMProcessorCallback, which must be set before any response is sent. Failure paths reply with
 * status code 1 and returnNormalResponse replies with 0.
 */
package com.dream.magic.fido.authenticator.asm.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.callback.ActivityResultCallback;
import com.dream.magic.fido.authenticator.common.asm.authinfo.PasscodeAuthInstaller;
import com.dream.magic.fido.authenticator.common.asm.authinfo.PatternAuthInstaller;
import com.dream.magic.fido.authenticator.common.asm.authinfo.VoiceAuthInstaller;
import com.dream.magic.fido.authenticator.common.asm.authinfo.FingerAuthInstaller;
import com.dream.magic.fido.authenticator.common.asm.command.ASMRequest;
import com.dream.magic.fido.authenticator.common.asm.command.ASMResponse;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.command.UserNameKeyHandle;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.finger.local.UserLocalVerificationActivity;
import com.dream.magic.fido.authenticator.finger.local.UserLocal_Normal_Activity;
import com.dream.magic.fido.authenticator.localActivity.SelectCertActivity;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.lib_authwrapper.ShowAuthViewCallback;
import com.dreamsecurity.etc.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class ASMProcessor {
	
	private static final String TAG = ASMProcessor.class.getSimpleName();

	public static final int ACCESS_REJECTION_STATE = 163;
	public static final int ACCESS_ACCEPTED_STATE = 164;
	/**
	 * Static, so it is shared by every instance; each response path built in this class resets it
	 * to ACCESS_ACCEPTED_STATE.
	 */
	public static int ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;

	private Context context = null;
	/**
	 * Holds this instance so that the handlers created inside the posted Runnable can be given the
	 * processor they report back to.
	 */
	private ASMProcessor processor = null;
	private ASMProcessorResultCallback resultCallback = null; // ASM 요청 결과에 대한
																// callback
	private int callbackId = 0;

	/**
	 * Both helpers are set in startASMProcessor; they are null until that method has run.
	 */
	ASMDBHelper asmDBHelper;
	AuthDBHelper authDBHelper;

	/**
	 * The handler for the request in progress, replaced by each startASMProcessor call. Dialogs
	 * and handleActivityResult cast it to the handler type they expect, so they must only be used
	 * while a matching request is active.
	 */
	Handler handler;
	private ImageView imageView;

	/**
	 * Written by the single-choice list in showUserNameSelectDialog and read when the user presses
	 * "Yes".
	 */
	private int selectedUserIndex;

    /**
     * When set, it is forwarded to the verification activity as the "fingerAlias" extra.
     */
    private String fingerAlias = null;

	/**
	 * Static authenticator policy keyed by an integer code. When it is null, startASMProcessor
	 * installs all four authenticators; otherwise it installs only the first one whose key is
	 * true.
	 */
	public static Hashtable<Integer, Boolean> mAuthPolicy = null;

	/**
	 * Bundle key under which startUserVerification stores the command TLV bytes inside the
	 * "reqBundle" extra.
	 */
	public static final String BUN_CMD_TLV = "cmdTLV";

    /**
     * Static, so a callback set once applies to every later verification started by any instance.
     */
    private static ShowAuthViewCallback showAuthViewCallback = null;

	// 요청 결과를 받는 인터페이스
	public interface ASMProcessorResultCallback {
		/** 요청한 요청에 대한 결과 */
		public void onASMProcessorResult(int callbackId, int resultCode,
				Intent intent);
	}

	/**
	 * The context is later cast to Activity when screens are launched, so it has to be an Activity
	 * for those paths.
	 */
	public ASMProcessor(Context context) {
		this.context = context;
		processor = this;
	}

	/**
	 * 요청 결과에 대한 callback을 설정한다.
	 * 
	 * @param resultCallback
	 *            콜백 리스너
	 */
	public void setASMProcessorCallback(int callbackId,
			ASMProcessorResultCallback resultCallback) {
		// The id is passed back unchanged with every result, letting one listener tell several
		// processors apart.
		this.callbackId = callbackId;
		this.resultCallback = resultCallback;
	}

	/**
	 * 요청 결과를 반환한다.
	 * 
	 * @param resultCode
	 *            호출 결과 코드
	 */
	public void sendResultCallback(int resultCode, Intent intent) {
		// Throws if no callback has been set, so setASMProcessorCallback has to come before any
		// request finishes.
		resultCallback.onASMProcessorResult(callbackId, resultCode, intent);
	}

	public static BitmapDrawable toBitmapDrawable(Resources res, byte[] data){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 1 decodes at full resolution. BitmapFactory.decodeByteArray returns
		// null for data it cannot decode, which leaves the drawable empty.
		options.inSampleSize=1;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
		return drawable;
	}

	/**
	 * Returns null both for a body that parses to null and for one that throws while parsing;
	 * startASMProcessor answers either case with a status-1 failure response.
	 */
	private static String parseRequestType(String body)  {
		try{

		ASMRequest req = ASMRequest.fromJSON(body);
		if (req == null)
			return null;
		return req.getRequestType();
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Routes a finished activity's "bundle_uvresult" bundle into the current handler, chosen by
	 * reqId. With 0 it goes to the register handler as message 4, with 1 to the authentication
	 * handler as message 4, and with 2 to the GetInfo handler as message 7. Any other reqId is
	 * ignored. The cast throws if the current handler is of a different type.
	 */
	protected final void handleActivityResult(int reqId, Intent data) {

		Bundle bundleResult = data.getBundleExtra("bundle_uvresult");

		switch (reqId) {
		case 0:

			ASMRegisterHandler registerHandler = (ASMRegisterHandler) handler;
			Message regMessage = registerHandler.obtainMessage();
			regMessage.what = 4;
			regMessage.setData(bundleResult);
			registerHandler.sendMessage(regMessage);
			break;

		case 1:

			ASMAuthenticationHandler authenticationHandler = (ASMAuthenticationHandler) handler;
			Message authMessage = authenticationHandler.obtainMessage();
			authMessage.what = 4;
			authMessage.setData(bundleResult);
			authenticationHandler.sendMessage(authMessage);
			break;

		case 2:

			// startCertSelection registers id 2, so certificate-selection results also arrive here
			// and are cast to ASMGetInfoHandler.
			ASMGetInfoHandler getInfoHandler = (ASMGetInfoHandler) handler;
			Message getinfoMessage = getInfoHandler.obtainMessage();
			getinfoMessage.what = 7;
			getinfoMessage.setData(bundleResult);
			getInfoHandler.sendMessage(getinfoMessage);
			break;
		}
	}

	/**
	 * ASM 요청을 처리한다.
	 * 
	 * @param intent
	 *            처리 요청
	 */
	public void startASMProcessor(Intent intent) {
		// Both helpers come from getInstance and are stored in fields for the handlers created
		// below.
		asmDBHelper = ASMDBHelper.getInstance(context);
		authDBHelper = AuthDBHelper.getInstance(context);

		// With a policy, the keys are checked in the order 2, 4, 128, 8, and only the first true
		// key triggers an install. For example, if both 4 and 8 are true, only the Passcode
		// installer runs.
		if(mAuthPolicy != null) {
			TimeUtil.timeStart("Install Authenticator");
			if (mAuthPolicy.get(2)) {
				FAuthLog.debug(TAG, "Install FingerPrint : 정책에 의한 인증장치 설치");
				// Installation is skipped when an authenticator with this id already exists in the
				// auth database, so repeated requests do not reinstall it.
				if (authDBHelper.getAuthenticator("0020#A101".getBytes()) == null) {
					FingerAuthInstaller.install(context);
				}
			} else if (mAuthPolicy.get(4)) {
				FAuthLog.debug(TAG, "Install Passcode : 정책에 의한 인증장치 설치");
				if (authDBHelper.getAuthenticator("0020#A201".getBytes()) == null) {
					PasscodeAuthInstaller.install(context);
				}
			} else if (mAuthPolicy.get(128)) {
				FAuthLog.debug(TAG, "Install Pattern : 정책에 의한 인증장치 설치");
				if(authDBHelper.getAuthenticator("0020#A701".getBytes()) == null){
					PatternAuthInstaller.install(context);
				}
			} else if (mAuthPolicy.get(8)) {
				FAuthLog.debug(TAG, "Install Voice : 정책에 의한 인증장치 설치");
				if (authDBHelper.getAuthenticator("0020#A301".getBytes()) == null) {
					VoiceAuthInstaller.install(context);
				}
			}
			TimeUtil.timeEnd("Install Authenticator");
		} else {
			// Without a policy, each of the four authenticators is checked on its own and every
			// missing one is installed.
			FAuthLog.debug(TAG, "Install Local Verify : 기본 정책");
			TimeUtil.timeStart("Install Authenticator");
			if (authDBHelper.getAuthenticator("0020#A101".getBytes()) == null) {
				FingerAuthInstaller.install(context);
			}
			if (authDBHelper.getAuthenticator("0020#A201".getBytes()) == null) {
				PasscodeAuthInstaller.install(context);
			}
			if(authDBHelper.getAuthenticator("0020#A701".getBytes()) == null){
				PatternAuthInstaller.install(context);
			}
			if (authDBHelper.getAuthenticator("0020#A301".getBytes()) == null) {
				VoiceAuthInstaller.install(context);
			}
			TimeUtil.timeEnd("Install Authenticator");
		}

		// Copied into final locals so that the Runnable below can read them after this method
		// returns.
		final Intent authIntent = intent;

		final String requestMessage = authIntent.getStringExtra("message");
		FAuthLog.debug(TAG, "ASM GetRegistrations 요청 메시지 00 : "
				+ authIntent.getStringExtra("message"));
		final String kfidoMessage = authIntent
				.getStringExtra(KFIDOType.ReqKMessage);
		// Handler creation and dispatch are posted to the main looper, so the handlers and any
		// dialogs they open run on the UI thread even when this method is called from elsewhere.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {

			@Override
			public void run() {

				// The K-FIDO request names are compared before JSON parsing because these messages
				// are plain type strings rather than ASM JSON.
				if (requestMessage
						.equalsIgnoreCase(KFIDOType.Type_GetKContext)) {
					FAuthLog.debug(TAG, "KFIDO GetContext 요청 메시지: "
							+ requestMessage);
					handler = new CertInfoHandler(context, kfidoMessage,
							processor);
					((CertInfoHandler) handler).sendEmptyMessage(1);
				} else if (requestMessage
						.equalsIgnoreCase(KFIDOType.Type_ErrorKFIDOReg)) {
					FAuthLog.debug(TAG,
							"===Erorr에 의한 K-FIDO 등록 한 인증서 삭제===");
					// The deletion path needs both databases, so they are passed in before message
					// 10 is sent.
					handler = new CertInfoHandler(context, kfidoMessage,
							processor);
					((CertInfoHandler) handler).setDatabases(asmDBHelper,
							authDBHelper);
					((CertInfoHandler) handler).sendEmptyMessage(10);
				} else {
					String type = parseRequestType(requestMessage);
					// An unparseable request gets an immediate OK result carrying status code 1
					// instead of a handler.
					if( type == null ){
						ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;
						ASMResponse res = new ASMResponse();
						res.setStatusCode((short) 1);
						String out = res.toJSON();
						Intent i = new Intent();
						i.putExtra("message", out);
						sendResultCallback(Activity.RESULT_OK, i);
					}
					else if (type.equalsIgnoreCase("GetInfo")) {
						FAuthLog.debug(TAG, "ASM GetInfo 요청 메시지: "
								+ requestMessage);
						handler = new ASMGetInfoHandler(context, requestMessage,
								asmDBHelper, processor);
						((ASMGetInfoHandler) handler).sendEmptyMessage(1);
					} else if (type.equalsIgnoreCase("Register")) {
						FAuthLog.debug(TAG, "ASM Register 요청 메시지: "
								+ requestMessage);
						handler = new ASMRegisterHandler(context,
								requestMessage, asmDBHelper, authDBHelper,
								processor);
						((ASMRegisterHandler) handler).sendEmptyMessage(1);
					} else if (type.equalsIgnoreCase("Authenticate")) {
						FAuthLog.debug(TAG, "ASM Authenticate 요청 메시지: "
								+ requestMessage);
						handler = new ASMAuthenticationHandler(context,
								requestMessage, asmDBHelper, authDBHelper,
								processor);
						((ASMAuthenticationHandler) handler).sendEmptyMessage(1);
					} else if (type.equalsIgnoreCase("Deregister")) {
						FAuthLog.debug(TAG, "ASM Deregister 요청 메시지: "
								+ requestMessage);
						// Only this handler's construction is guarded. On an exception the caller
						// still gets a status-1 reply rather than no reply at all.
						try {
							handler = new DeregisterHandler(context,
									requestMessage, asmDBHelper, authDBHelper,
									processor);
							((DeregisterHandler) handler).sendEmptyMessage(1);
						} catch (Exception e) {
							// 오류 시 실패 응답을 반환한다.
							e.printStackTrace();
							ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;
							ASMResponse res = new ASMResponse();
							res.setStatusCode((short) 1);
							Intent i = new Intent();
							i.putExtra("message", res.toJSON());
							sendResultCallback(Activity.RESULT_OK, i);
						}
					} else if (type.equalsIgnoreCase("GetRegistrations")) {
						FAuthLog
								.debug(TAG, "ASM GetRegistrations 요청 메시지: "
										+ requestMessage);
						handler = new GetRegistrationsHandler(context,
								requestMessage, asmDBHelper, processor);
						((GetRegistrationsHandler) handler).sendEmptyMessage(1);
					} else if (type.equalsIgnoreCase("OpenSettings")) {
						FAuthLog.debug(TAG, "ASM OpenSettings 요청 메시지: "
								+ requestMessage);
						handler = new OpenSettingsHandler(context,
								requestMessage, asmDBHelper, processor);
						((OpenSettingsHandler) handler).sendEmptyMessage(1);
					} else {
						// Any unrecognized request type is answered like an unparseable one, with
						// status code 1.
						ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;
						ASMResponse res = new ASMResponse();
						res.setStatusCode((short) 1);
						String out = res.toJSON();

						Intent i = new Intent();
						i.putExtra("message", out);

						sendResultCallback(Activity.RESULT_OK, i);
					}
				}
			}
		});
	}

	/**
	 * Lists the user names of the given key handles in a non-cancelable single-choice dialog.
	 * "Yes" sends message 11 with userconfirm and the chosen index; "No" sends message 11 with
	 * usercancel and no index. The current handler must be an ASMAuthenticationHandler.
	 */
	final void showUserNameSelectDialog(UserNameKeyHandle[] dataArr) {
		String[] itemString = new String[dataArr.length];

		for (int i = 0; i < dataArr.length; i++) {
			itemString[i] = new String(dataArr[i].getUserName());
		}

		// Reset to 0 to match the item checked by default, so pressing "Yes" without touching the
		// list selects the first name.
		selectedUserIndex = 0;

		// Unlike the transaction dialogs, this one uses the plain context rather than the themed
		// builder.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Select User Name");
		builder.setCancelable(false);
		builder.setSingleChoiceItems(itemString, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedUserIndex = which;
					}
				});

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ASMAuthenticationHandler authenticationHandler = (ASMAuthenticationHandler) handler;
				Message confirmMessage = handler.obtainMessage();
				confirmMessage.what = 11;
				Bundle bundle = new Bundle();
				bundle.putBoolean("userconfirm", true);
				bundle.putInt("usernameindex", selectedUserIndex);
				confirmMessage.setData(bundle);
				authenticationHandler.sendMessage(confirmMessage);

			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				ASMAuthenticationHandler authenticationHandler = (ASMAuthenticationHandler) handler;
				Message confirmMessage = handler.obtainMessage();
				confirmMessage.what = 11;
				Bundle bundle = new Bundle();
				bundle.putBoolean("usercancel", true);
				confirmMessage.setData(bundle);
				authenticationHandler.sendMessage(confirmMessage);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	// 전자서명용 문구 처리
	final void showTransactionSignatureDialog(String message) {

		AlertDialog.Builder builder = createAlertDialogBuilder();
		builder.setTitle(AuthenticatorHelper.getStringResourceId(context,
				"transaction_signature_text")); // AlertDialog의 title 설정
		builder.setMessage(message);

		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ASMAuthenticationHandler authenticationHandler = (ASMAuthenticationHandler) handler;
				Message confirmMessage = handler.obtainMessage();
				confirmMessage.what = 6;
				Bundle bundle = new Bundle();
				bundle.putBoolean("userconfirm", true);
				confirmMessage.setData(bundle);
				authenticationHandler.sendMessage(confirmMessage);
			}
		});
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ASMAuthenticationHandler authenticationHandler = (ASMAuthenticationHandler) handler;
				Message confirmMessage = handler.obtainMessage();
				confirmMessage.what = 6;
				Bundle bundle = new Bundle();
				bundle.putBoolean("userconfirm", false);
				confirmMessage.setData(bundle);
				authenticationHandler.sendMessage(confirmMessage);
			}
		});

		final AlertDialog alert = builder.create(); // 얼럿 다이얼로그 객체 생성

		alert.show(); // 얼럿 Dialog 보여줌

		// 구분선 색상
		applyDialogDividerColor(alert);
	}

	// png, jpeg 이미지 파일 처리
	final void showTransactionImageDialog(byte[] buffer) {

		AlertDialog.Builder builder = createAlertDialogBuilder();
		builder.setTitle(AuthenticatorHelper.getStringResourceId(context,
				"transaction_signature_text")); // AlertDialog의 title 설정

		LayoutInflater f = LayoutInflater.from(context);
		View layout = f.inflate(AuthenticatorHelper.getLayoutResourceId(context,
				"auth_dialog_asm_display_tc"), null);
		// The view is looked up by a resource id resolved by name, so the layout must contain a
		// view named "pngView".
		imageView = layout.findViewById(AuthenticatorHelper.getIdResourceId(
				context, "pngView"));
		imageView.setImageDrawable(toBitmapDrawable(context.getResources(),
				buffer));

		builder.setView(layout);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ASMAuthenticationHandler authenticationHandler = (ASMAuthenticationHandler) handler;
				Message confirmMessage = handler.obtainMessage();
				confirmMessage.what = 6;
				Bundle bundle = new Bundle();
				bundle.putBoolean("userconfirm", true);
				confirmMessage.setData(bundle);
				authenticationHandler.sendMessage(confirmMessage);
			}
		});
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ASMAuthenticationHandler authenticationHandler = (ASMAuthenticationHandler) handler;
				Message confirmMessage = handler.obtainMessage();
				confirmMessage.what = 6;
				Bundle bundle = new Bundle();
				bundle.putBoolean("userconfirm", false);
				confirmMessage.setData(bundle);
				authenticationHandler.sendMessage(confirmMessage);
			}
		});

		AlertDialog alert = builder.create(); // 얼럿 다이얼로그 객체 생성

		alert.show(); // 얼럿 Dialog 보여줌

		// 구분선 색상
		applyDialogDividerColor(alert);
	}

	// create AlertDialog.Builder
	private AlertDialog.Builder createAlertDialogBuilder() {
		// Looks up the "Transaction_AlertDialog" style by name. A positive id means the host app
		// defines it, so the dialog is themed with it; otherwise the default context theme is
		// used.
		int transectionAlertDialog = AuthenticatorHelper.getStyleResourceId(
				context, "Transaction_AlertDialog");
		AlertDialog.Builder builder = null;
		if(transectionAlertDialog > 0) {
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
					context, transectionAlertDialog);
			builder = new AlertDialog.Builder(contextThemeWrapper);
		} else {
			builder = new AlertDialog.Builder(context);
		}

		// Non-cancelable, so the dialog can only close through one of its buttons and the waiting
		// handler always receives an answer.
		builder.setCancelable(false);
		return builder;
	}

	private void applyDialogDividerColor(AlertDialog alertDialog) {
		// The "fido_"-prefixed color takes precedence, and "color_alertDialog_divider" is used
		// only when that lookup returns 0.
		int resId = AuthenticatorHelper.getColorResourceId(context,
				"fido_color_alertDialog_divider");
		if (resId == 0) {
			resId = AuthenticatorHelper.getColorResourceId(context,
					"color_alertDialog_divider");
		}

		if (resId > 0) {
			// "titleDivider" is a platform id that not every dialog theme contains, hence the null
			// check before coloring it.
			int titleDividerId = context.getResources().getIdentifier(
					"titleDivider", "id", "android");
			View titleDividerView = alertDialog.findViewById(titleDividerId);
			if (titleDividerView != null) {
				titleDividerView.setBackgroundColor(context.getResources()
						.getColor(resId));
			}
		}
	}

	/**
	 * Success reply: status code 0, in contrast to the status-1 replies sent on failure paths.
	 */
	public void returnNormalResponse() {
		ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;
		ASMResponse res = new ASMResponse();
		res.setStatusCode((short) 0);
		String out = res.toJSON();
		Intent i = new Intent();
		i.putExtra("message", out);
		sendResultCallback(Activity.RESULT_OK, i);
	}

	/**
	 * 사용자 인증창을 구동한다.
	 *
	 * @param type
	 *            요청 타입
	 * @param bun
	 *            해당 요청의 명령 TLV 데이터
	 * @param isKFIDO
	 *            K-FIDO 요청 여부
	 */
	protected final void startUserVerification(int type, byte[] bun, boolean isKFIDO) {
		// The static callbacks are set on the target activity class before it starts, so that its
		// result comes back to finishCallback with the given type as the request type.
		Intent intent = null;
		if(isKFIDO) {
			UserLocalVerificationActivity.setShowAuthViewCallback(showAuthViewCallback);
			UserLocalVerificationActivity.setFinishCallback(type, finishCallback);
			intent = new Intent(context, UserLocalVerificationActivity.class);
		} else {
			UserLocal_Normal_Activity.setShowAuthViewCallback(showAuthViewCallback);
			UserLocal_Normal_Activity.setFinishCallback(type, finishCallback);
			intent = new Intent(context, UserLocal_Normal_Activity.class);
		}
		Bundle bundle = new Bundle();
		// The command TLV bytes travel inside a nested bundle under "reqBundle", and the operation
		// type is sent as "opType".
		bundle.putByteArray(BUN_CMD_TLV, bun);
		intent.putExtra("opType", type);
		intent.putExtra("reqBundle", bundle);
        if (isKFIDO) {
            intent.putExtra("kFidoType", true);
        } else {
            intent.putExtra("kFidoType", false);
        }
		if(fingerAlias != null)
			intent.putExtra("fingerAlias", fingerAlias);
		// Launching and overridePendingTransition(0, 0) require the context to be an Activity;
		// passing 0, 0 turns off the transition animation.
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(0, 0);
	}

	protected final void setFingerAlias(String in) {
		fingerAlias = in;
	}

    /**
     * Shared by both verification activities and the certificate selector. The result code is
     * ignored, and only reqId and the data intent are used.
     */
    private final ActivityResultCallback finishCallback = new ActivityResultCallback() {
        @Override
        public void onActivityResult(int reqId, int resultCode, Intent data) {
            handleActivityResult(reqId, data);
        }
    };

	// SelectCertActivity 진입
	protected final void startCertSelection(ArrayList<String> list, int type) {
		// The list goes in under the extra key "SingCertList", and id 2 makes the result go to the
		// GetInfo branch of handleActivityResult. The type parameter is not used.
		Intent certIntent = new Intent(context, SelectCertActivity.class);
		certIntent.putExtra("SingCertList", list);
		SelectCertActivity.setFinishCallback(2, finishCallback);
		context.startActivity(certIntent);
		((Activity) context).overridePendingTransition(0, 0);
	}

    /**
     * Stored statically and handed to the verification activity on each startUserVerification, so
     * it must be set before verification starts for it to take effect.
     */
    public static void setShowAuthViewCallback(ShowAuthViewCallback callback) {
        showAuthViewCallback = callback;
    }
}
