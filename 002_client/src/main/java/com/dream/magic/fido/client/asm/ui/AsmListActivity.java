/*
 * Shows the authenticators chosen by the policy as a list of tappable rows, or skips the list, and
 * then starts registration, authentication or deregistration with the authenticator picked.
 * onCreate calls prepareChoices, which numbers each authenticator group as "Choice N" in
 * choiceKeys and maps it in choiceInfos. When there is a single choice, or a choice whose first
 * AAID matches the certificate selected in FidoLibrary, startDirectShot runs at once; otherwise
 * each row's view id leads back to its key through onClick. Reg and Auth requests go to
 * AsmRequestSender with resultCallback, which feeds ASM results into onActivityResult. Dereg
 * returns the chosen AAIDs through the static callback, and every failure path clears shared
 * client state and finishes the activity.
 */
package com.dream.magic.fido.client.asm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.authenticator.common.FidoLibrary;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.client.AppLog;
import com.dream.magic.fido.client.AsmRegistry;
import com.dream.magic.fido.client.AsmRequestSender;
import com.dream.magic.fido.client.ASMResponseReceiver;
import com.dream.magic.fido.client.FacetRequestSender;
import com.dream.magic.fido.client.ResponseCallback;
import com.dream.magic.fido.client.ResourceLookup;
import com.dream.magic.fido.client.asm.protocol.ASMResponse;
import com.dream.magic.fido.client.process.UAFClient;
import com.dream.magic.fido.client.process.UAFProcessor;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.lib_authwrapper.ShowAuthViewCallback;
import com.dream.magic.lib_authwrapper.util.CheckAuthTime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the click listener for every choice row; each row's view id is its index in choiceKeys.
 */
public class AsmListActivity extends Activity implements View.OnClickListener {
	/**
	 * Keys for the launching Intent's extras. The uiUAFType value must be "Reg", "Auth" or
	 * "Dereg". The uiSelectAuth list is read only for Dereg. The uiUAFKExclu string is passed as
	 * the fourth argument to sendRegister and sendAuthenticate.
	 */
	public final static String uiUAFType = "uiUAFType";
	public final static String uiUAFAppID = "uiUAFAppID";
	public final static String uiSelectAuth = "authInfoArray";
	public final static String uiUAFKExclu = "uiUAFKExclu";
	public final static String uiUAFkExts = "uiUAFExts";
	/**
	 * Running number used to build "Choice N" keys. prepareChoices resets it to 0 before adding,
	 * so the first key is always "Choice 1". It is static, so it is shared across instances.
	 */
	private static int choiceCount;
	/**
	 * Keys in display order; position i matches row view id i and key "Choice i+1".
	 */
	private ArrayList<String> choiceKeys;
	/**
	 * Maps each key to the group of authenticators that are sent together when that choice is
	 * picked.
	 */
	private HashMap<String, AuthenticatorInfo[]> choiceInfos;
	private static LinearLayout listLayout;
	private Button cancelButton = null;
	private String uafType;
	private static final String logTag = AsmListActivity.class.getSimpleName();
	/**
	 * Static values the caller sets before a registration that may hit an authenticator that is
	 * not accepted. They make up the POST body sent to the deregistration server.
	 */
	public static String REST_DEREG_URL = null;
	public static String REST_DEREG_USERNAME = null;
	public static String REST_DEREG_DEVICEID = null;
	Context context = null;
	/**
	 * Receives Dereg results and cancellations; set through setAsmListActivityCallback together
	 * with the request code it reports.
	 */
	private static AsmListActivityCallback asmListCallback = null;
	private static int callbackRequestCode = 0;

	/**
	 * Implemented by the caller of a Dereg flow, which gets the chosen AAIDs under "DEG_SELECT" or
	 * an "errorCode" extra.
	 */
	public interface AsmListActivityCallback {
		public void onAsmListResult(int requestCode, int answerCode, Intent answerIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// uafType must be read before prepareChoices, because both that method and cancelOperation
		// branch on it.
		uafType = getIntent().getExtras().getString(uiUAFType);

		AppLog.log(logTag, "uafType : " + uafType);

		// When this returns false, prepareChoices has already reported code 5 and finished the
		// activity.
		if(!prepareChoices()) {
			// there are no available authenticators
			return;
		}

		// With exactly one choice, its key is "Choice 1", so it is sent straight away without
		// drawing any UI.
		if(choiceKeys.size() == 1 && choiceInfos.size() == 1) {
			AppLog.log(logTag, "Direct One Shot");
			String[] directArray = new String[] { "Choice 1" };
			startDirectShot(directArray);

			return; //directly sending request
		}

		FidoLibrary library = FidoLibrary.getInstance();

		// Picks the first key whose group's first authenticator AAID matches the selected
		// certificate's AAID, ignoring case, and sends it without showing the list.
		if(library.getSelectedCert() != null) {
			for(String key : choiceKeys) {
				AuthenticatorInfo info = choiceInfos.get(key)[0];
				if(library.getSelectedCert().getFidoAAID().equalsIgnoreCase(info.getAAID())) {
					String[] directArray = new String[] { key };
					startDirectShot(directArray);
					return;
				}
			}
		}

		// The layout is only inflated when no direct send happened above.
		setContentView(ResourceLookup.getLayoutRes(this, "fc_activity_asmlist"));
		cancelButton = (Button)findViewById(ResourceLookup.getIdRes(this, "asmlist_cancel_btn"));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling reports code 3, the same code the back key sends.
				cancelOperation((short) 3);
			}
		});

		listLayout = (LinearLayout)findViewById(ResourceLookup.getIdRes(this, "asm_List"));
		AuthenticatorInfo[] infos;

		// Row i gets view id i, so onClick rebuilds "Choice i+1". This works because keys are
		// numbered from 1 in the same order; for example the third row has id 2 and maps to
		// "Choice 3".
		int size = choiceKeys.size();
		AppLog.log(logTag, "total size : " + size);
		for(int i=0; i<size; i++)
		{
			infos = choiceInfos.get(choiceKeys.get(i));

			// Flag 1 builds a horizontal row with one icon and one label; flag 2 builds a vertical
			// block with one icon per authenticator and a combined label.
			if(infos.length == 1){ //single
				listLayout.addView(createChoiceView(infos, 1, i));
			}
			else
			{ 	//if there authenticator is more than one in group.
				listLayout.addView(createChoiceView(infos, 2, i));
			}
		}

		// An empty list reports code 5 and finishes, the same code prepareChoices uses when
		// neither policy list exists.
		if(size == 0) {
			AppLog.log(logTag, "no authticator matching policy..");
			cancelOperation((short) 5);
		} else {
			// Checking AuthList Dialog Time
			CheckAuthTime.timeStart(true);
		}
	}

	/**
	 * applyDimension multiplies dp by the display density, and the int cast truncates the result.
	 * For example, 15 dp at density 1.5 gives 22.5, which becomes 22 px.
	 */
	public int dpToPixel(float dp) {
		Context context = this.context;
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		return (int)px;
	}

	/**
	 * Resolves each key against choiceInfos and sends one request for each authenticator in each
	 * resolved group, or hands the AAIDs back for Dereg.
	 */
	public void startDirectShot(String[] keys){
		String[] checkedKeys = keys;
		// Reports code 3 and finishes when there is no key array.
		if(checkedKeys == null){
			AppLog.log(logTag, "AsmListAdapter.getCheckedGroups(keys) is null");
			cancelOperation((short) 3);
			return;
		}
		try{
			String sendToTargetAuthenticator;
			sendToTargetAuthenticator = getIntent().getExtras().getString(uiUAFAppID);

			AppLog.log(logTag, "uafType = " + uafType);
			AppLog.log(logTag, "getIntent().getExtras().getString(uiUAFAppID) = " + sendToTargetAuthenticator);
			AppLog.log(logTag, "groups size = " + checkedKeys.length);

			// For Reg and Auth, ASMProcessor gets authViewCallback so the screen can switch to the
			// main layout while the authenticator's own view is shown.
			if (uafType.equals("Reg")) {
				ASMProcessor.setShowAuthViewCallback(authViewCallback);
				AppLog.log(logTag, "uafType.equals(\"Reg\")");
				for(String group : checkedKeys){
					AppLog.log(logTag, "sendIndentToASM group = " + group);
					AuthenticatorInfo[] ainfos = choiceInfos.get(group);
					for(AuthenticatorInfo ainfo : ainfos){
						AppLog.log(logTag, "sendIndentToASM ainfo = " + ainfo.getAAID());

						// Authenticators on the not-accepted list are deregistered on the server
						// and locally first; their registration is then started from deRegCallback
						// instead of here.
						ArrayList<AuthenticatorInfo> deregAuthenticatorInfo = UAFProcessor.getNoAccepted();

						if(deregAuthenticatorInfo != null) {
							int count = 0;
							boolean isDeregistered = false;

							// count tallies entries whose AAID differs from this authenticator's;
							// a match stops the scan.
							for (AuthenticatorInfo authenticatorInfo : deregAuthenticatorInfo) {
								// Check Deregistration
								if (!authenticatorInfo.getAAID().equalsIgnoreCase(ainfo.getAAID())) {
									++count;
									continue;
								}

								try {
									// Execute Deregistration
									AppLog.log(logTag, ">> Send Deregist Server (ID: " + REST_DEREG_USERNAME + ")");

									// Kept in a field so deRegCallback knows which authenticator
									// to register once the server answers.
									deRegInfo = ainfo;

									String targetAAID = ainfo.getAAID();
									// Each '#' in the AAID is written as %23 in the parameter
									// string.
									String replaceAAID = targetAAID.replace("#", "%23");
									String replaceUrl = REST_DEREG_URL;
									String params = "userid=" + REST_DEREG_USERNAME + "&deviceid=" + REST_DEREG_DEVICEID + "&aaid="+replaceAAID;

									// The payload is set first and then picked up by sendRequest,
									// so these two calls must stay in this order.
									FacetRequestSender.setPayload(params);
									FacetRequestSender.sendRequest(replaceUrl, deRegCallback, "POST");

									// The ASM registration record and the authenticator key entry
									// for this AAID and its first key ID are removed; the key ID
									// is Base64URL-decoded to bytes for AuthDBHelper.
									String aaid = ainfo.getAAID();
									String keyID = ainfo.getKeyID()[0];
									ASMDBHelper auth = ASMDBHelper.getInstance(context);
									auth.deleteASMRegisterInfoWithaaidAndkeyid(aaid, keyID);
									AuthDBHelper.getInstance(context).deleteKeyInfo(aaid.getBytes(), Base64URLHelper.decode(keyID));
									isDeregistered = true;

									break;
								} catch (Exception e) {
									e.printStackTrace();
									cancelOperation((short) 4001);
								}
							}

							// Registers directly only when every entry failed to match. For
							// example, with three not-accepted entries and no match, count is 3
							// and registration starts here; with one match, count is below 3 and
							// registration waits for deRegCallback.
							if (count == deregAuthenticatorInfo.size() && !isDeregistered) {
								AsmRequestSender.sendRegister(AsmListActivity.this,
										sendToTargetAuthenticator,
										ainfo,
										getIntent().getExtras().getString(uiUAFKExclu),
										resultCallback);
							}
						} else {
							// With no not-accepted list, each authenticator is registered
							// directly.
							AsmRequestSender.sendRegister(AsmListActivity.this,
									sendToTargetAuthenticator,
									ainfo,
									getIntent().getExtras().getString(uiUAFKExclu),
									resultCallback);
						}
					}
				}
			} else if(uafType.equals("Auth")){
				ASMProcessor.setShowAuthViewCallback(authViewCallback);
				for(String group : checkedKeys){
					AppLog.log(logTag, "sendIndentToASM group = " + group);
					AuthenticatorInfo[] ainfos = choiceInfos.get(group);
					for(AuthenticatorInfo ainfo : ainfos){
						AppLog.log(logTag, "sendIndentToASM ainfo = " + ainfo.getAAID());
						// Sends one authentication request for each authenticator in the chosen
						// group; results arrive through resultCallback.
						AsmRequestSender.sendAuthenticate(AsmListActivity.this,
								sendToTargetAuthenticator,
								ainfo,
								getIntent().getExtras().getString(uiUAFKExclu),
								resultCallback);
					}
				}
			} else if(uafType.equals("Dereg")){
				// Dereg makes no ASM call here. It collects every AAID of the chosen groups and
				// hands them to the static callback with RESULT_OK.
				Intent intent = new Intent();
				ArrayList<String> aaidList = new ArrayList<String>();

				for(String group : checkedKeys){
					AuthenticatorInfo[] ainfos = choiceInfos.get(group);
					for(AuthenticatorInfo ainfo : ainfos){
						aaidList.add(ainfo.getAAID());
					}
				}

				intent.putExtra("DEG_SELECT", aaidList);
				// setAsmListActivityCallback must have been called earlier, because
				// asmListCallback is used here without a check.
				asmListCallback.onAsmListResult(callbackRequestCode, Activity.RESULT_OK, intent);

				finishActivity();
			} else {
				// Any other uafType is turned into code 255 by the catch below.
				throw new UAFException(255);
			}
		}
		catch (UAFException e){
			cancelOperation((short) 255);
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.log(logTag, "onDestroy");
	}

	@Override
	protected void onResume() {
		// Passing 0,0 turns off the transition animation when the activity resumes.
		overridePendingTransition(0,0);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.log(logTag, "onActivityResult... requestCode : " + requestCode + " resultCode : " + resultCode);

		if(resultCode == Activity.RESULT_OK){
			try {
				// Request code 4112 only has its response parsed and its status logged; every
				// other code goes to UAFProcessor.ProcessResponse, which may call resultCallback
				// again.
				if(requestCode == 4112){
					String response = data.getExtras().getString("message");
					ASMResponse asm = new ASMResponse(null);
					asm.fromJSON(response);
					AppLog.log(logTag, "Opensetting response is " + asm.getStatusCode());
				} else {
					AppLog.log(logTag, "Register and Authenticate from ASM");
					UAFProcessor.ProcessResponse(AsmListActivity.this, requestCode, resultCode, data, resultCallback, null);
				}
			}
			catch (UAFException e){
				// On a UAF error, the registry and processor state are cleared and the client
				// state is set to 164 before the exception's status code is reported to the
				// client.
				AsmRegistry.clear();
				UAFProcessor.clear();
				UAFClient.ACCESS_FIDOClient_STATE = 164;

				Intent callbackIntent = new Intent();
				// Any raw ASM response still held by ASMResponseReceiver is returned as "message"
				// so the caller can inspect it.
				String responseStr = ASMResponseReceiver.extraData;
				if( responseStr != null){
					callbackIntent.putExtra("message", responseStr);
				}

				callbackIntent.putExtra("UAFIntentType",uafType);

				String componentName = null;
				// getComponentName is called only when it is non-null, and any exception leaves
				// componentName as null.
				if(getComponentName() != null) {
					try {
						componentName = getComponentName().flattenToString();
					} catch (Exception e1) {
					}
				}
				callbackIntent.putExtra("componentName", getComponentName().flattenToString());
				callbackIntent.putExtra("componentName", componentName);
				callbackIntent.putExtra("errorCode", (short)e.getStatusCode());
				UAFClient.procClass.sendUAFClientResult(Activity.RESULT_CANCELED, callbackIntent);

				finishActivity();

			}
			catch (Exception e){
				// Any other exception is reported with code 255 after the same state reset.
				AsmRegistry.clear();
				UAFProcessor.clear();
				UAFClient.ACCESS_FIDOClient_STATE = 164;

				Intent callbackIntent = new Intent();
				String responseStr = ASMResponseReceiver.extraData;
				if( responseStr != null){
					callbackIntent.putExtra("message", responseStr);
				}

				callbackIntent.putExtra("UAFIntentType",uafType);

				String componentName = null;
				if(getComponentName() != null) {
					try {
						componentName = getComponentName().flattenToString();
					} catch (Exception e1) {
					}
				}
				callbackIntent.putExtra("componentName", componentName);
				callbackIntent.putExtra("errorCode", (short) 255);
				UAFClient.procClass.sendUAFClientResult(Activity.RESULT_CANCELED, callbackIntent);

				finishActivity();
			}
		}else{

			// A non-OK result reports the "errorCode" extra from data, or 255 when data is null.
			AsmRegistry.clear();
			UAFProcessor.clear();
			UAFClient.ACCESS_FIDOClient_STATE = 164;

			Intent callbackIntent = new Intent();
			String responseStr = ASMResponseReceiver.extraData;

			if(responseStr != null){
				callbackIntent.putExtra("message", responseStr);
			}

			callbackIntent.putExtra("UAFIntentType",uafType);
			String componentName = null;
			if(getComponentName() != null) {
				try {
					componentName = getComponentName().flattenToString();
				} catch (Exception e1) {
				}
			}
			callbackIntent.putExtra("componentName", componentName);
			short errorCode;
			if(data != null)
				errorCode = data.getExtras().getShort("errorCode");
			else
				errorCode = (short) 255;

			callbackIntent.putExtra("errorCode", errorCode);
			UAFClient.procClass.sendUAFClientResult(Activity.RESULT_CANCELED, callbackIntent);

			finishActivity();
		}
	}

	/**
	 * Stores the callback and request code statically, so the last caller wins and the values
	 * outlive any single instance.
	 */
	public static void setAsmListActivityCallback(int request, AsmListActivityCallback callback) {
		asmListCallback = callback;
		callbackRequestCode = request;
	}

	/**
	 * Resets the shared client state. Dereg failures then go to the static callback, and all other
	 * types go to UAFClient.procClass with the message, type, component name and code.
	 */
	private void cancelOperation(short errorCode)
	{
		UAFClient.ACCESS_FIDOClient_STATE = 164;

		AppLog.log(logTag, "cancleOperation called");
		AsmRegistry.clear();
		UAFProcessor.clear();

		short reason = errorCode;
		if(uafType.equalsIgnoreCase("Dereg")) {
			Intent callbackIntent = new Intent();
			callbackIntent.putExtra("errorCode", reason);
			asmListCallback.onAsmListResult(callbackRequestCode, Activity.RESULT_CANCELED, callbackIntent);
			finishActivity();
		} else {
			// report the error state to the calling app
			AppLog.log("ASMListActivitty ", " SendErrorStateToApp ");
			UAFClient.ACCESS_FIDOClient_STATE = 164;

			Intent callbackIntent = new Intent();
			String responseStr = ASMResponseReceiver.extraData;
			if(responseStr != null){
				callbackIntent.putExtra("message", responseStr);
			}

			callbackIntent.putExtra("UAFIntentType", uafType);

			String componentName = null;
			try {
				// The component name is read through context, which onCreate sets to this
				// activity; any failure leaves it null.
				componentName = ((Activity) context).getComponentName().flattenToString();
			} catch (Exception e) {
			}
			callbackIntent.putExtra("componentName", componentName);
			callbackIntent.putExtra("errorCode", reason);
			UAFClient.procClass.sendUAFClientResult(Activity.RESULT_CANCELED, callbackIntent);
		}
		finishActivity();
	}

	/**
	 * Finishes without a closing animation.
	 */
	private void finishActivity() {
		finish();
		overridePendingTransition(0,0);
	}

	/**
	 * Three cases apply. Dereg parses each JSON string into a one-element group. Otherwise the
	 * selected groups are added first and the not-accepted authenticators after them, so the
	 * latter get higher numbers: two selected groups and one not-accepted entry become Choice 1,
	 * Choice 2 and Choice 3. If neither list exists, code 5 is reported.
	 */
	private boolean prepareChoices() {
		choiceKeys = new ArrayList<String>();
		choiceInfos = new HashMap<String, AuthenticatorInfo[]>();

		if (uafType.equalsIgnoreCase("Dereg")) {

			ArrayList<String> authList = getIntent().getExtras().getStringArrayList(uiSelectAuth);

			AuthenticatorInfo[] [] newList =  new AuthenticatorInfo[authList.size()] [];

			for(int i= 0; i < authList.size(); i++) {
				AuthenticatorInfo authInfo = new AuthenticatorInfo();
				authInfo.fromJSON(authList.get(i));

				AuthenticatorInfo[] testList = new AuthenticatorInfo[1];
				testList[0] = authInfo;

				newList[i] = testList;
			}

			choiceCount = 0;
			addPreparedChoices(newList);

		} else if (UAFProcessor.getSelected() != null || UAFProcessor.getNoAccepted() != null) {

			choiceCount = 0;

			if (UAFProcessor.getSelected() != null) {
				AppLog.log(logTag, "UAFProcessor.getSelected().length = " + UAFProcessor.getSelected().length);
				addPreparedChoices(UAFProcessor.getSelected());
			}

			if (UAFProcessor.getNoAccepted() != null) {
				AppLog.log(logTag, "UAFProcessor.getNoAccepted().length = " + UAFProcessor.getNoAccepted().size());
				addDisallowedChoices(UAFProcessor.getNoAccepted());
			}
		} else {
			AppLog.log(logTag, "no authenticator mateching policy..");
			cancelOperation((short) 5);
			return false;
		}

		return true;
	}



	/**
	 * Adds one key for each group in order; a null group is logged and still stored under its key.
	 */
	private void addPreparedChoices(AuthenticatorInfo[][] rawData){
		for(AuthenticatorInfo[] ainfos : rawData) {
			String key = "Choice " + (choiceCount+1);
			AppLog.log(logTag, "setPrepareList key = " + key);

			if (ainfos != null) {
				for (AuthenticatorInfo ainfo : ainfos) {
					AppLog.log(logTag, "aaid = " + ainfo.getAAID());
				}
			} else {
				AppLog.log(logTag, "ainfos is null");
			}

			choiceKeys.add(key);
			choiceInfos.put(key, ainfos);
			choiceCount ++;
		}
	}

	/**
	 * Wraps each authenticator in its own one-element group so it becomes a separate row.
	 */
	private void addDisallowedChoices(ArrayList<AuthenticatorInfo> rawData){

		for(int i=0; i<rawData.size(); i++)
		{
			String key = "Choice " + (choiceCount + 1);
			AppLog.log(logTag, "setPrepareDisallowList key = " + key);
			AuthenticatorInfo[] ainfos = new AuthenticatorInfo[1];
			ainfos[0] = rawData.get(i);
			choiceKeys.add(key);
			choiceInfos.put(key, ainfos);
			choiceCount ++;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					cancelOperation((short) 3);
					return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Turns the tapped row's view id back into its key, so a tap on id 0 sends "Choice 1".
		ArrayList<String> element = new ArrayList<String>();

		AppLog.log(logTag, "Choice " + (v.getId() + 1));
		element.add("Choice " + (v.getId()+1));

		String [] checkedGroups = new String[element.size()];

		element.toArray(checkedGroups);

		AppLog.log(logTag, "getCheckedGroups return .. = " + checkedGroups.length);

		/**
		 *  Label : Checking Scenario
		 *  Category : Measure .
		 *  Measure Point : AuthList Dialog -> Pass .
		 */
		CheckAuthTime.timeEnd(true);

		// Stopping the timer before sending marks the end of the time the list was shown.
		startDirectShot(checkedGroups);
	}

	/**
	 * Runs after the server deregistration request; onResult registers the authenticator stored in
	 * deRegInfo, and onError reports code 4001.
	 */
	private ResponseCallback deRegCallback = new ResponseCallback() {

		@Override
		public void onResult(String result)
		{
			// The server's result string is not read; the extras are fetched again for the
			// registration call.
			final String regInfos = getIntent().getExtras().getString(uiUAFKExclu);
			final String appId = getIntent().getExtras().getString(uiUAFAppID);

			try {
				AsmRequestSender.sendRegister(AsmListActivity.this,
						appId,
						deRegInfo,
						regInfos,
						resultCallback);
			}
			catch (UAFException e) {
				e.printStackTrace();
				cancelOperation((short) 255);
			}
		}

		@Override
		public void onError(String result)
		{
			cancelOperation((short) 4001);
		}
	};

	/**
	 * Routes ASM results into onActivityResult so they share the same success and error handling.
	 */
	ASMProcessor.ASMProcessorResultCallback resultCallback = new ASMProcessor.ASMProcessorResultCallback() {

		@Override
		public void onASMProcessorResult(int requestCode, int resultCode, Intent responseIntent){
			onActivityResult(requestCode, resultCode, responseIntent);
		}
	};

	/**
	 * Holds the authenticator most recently sent for server deregistration; startDirectShot sets
	 * it just before the request.
	 */
	AuthenticatorInfo deRegInfo = null;

	private ShowAuthViewCallback authViewCallback = new ShowAuthViewCallback() {

		@Override
		public void onShowAuthenticatorView() {

			// runOnUiThread makes setContentView run on the UI thread, whichever thread invokes
			// this callback.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setContentView(ResourceLookup.getLayoutRes(context, "fc_activity_main"));
				}
			});
		}
	};


	/**
	 * Builds one clickable row whose id is its list index, then fills it with the single-icon or
	 * the multi-icon layout chosen by linearFlag.
	 */
	private LinearLayout createChoiceView(AuthenticatorInfo[] infos, int linearFlag, int layoutID)
	{
		LinearLayout layout, resultLayout;

		layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams paramLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Every row but the last gets the background drawable. For example, with three rows, ids 0
		// and 1 get it and id 2 does not, although fillChoiceLayout sets it on multi-icon rows
		// anyway.
		if (!(choiceKeys != null && layoutID == choiceKeys.size() - 1)) {
			layout.setBackgroundResource(ResourceLookup.getDrawableRes(this, "asmlist_layout_bg"));
		}

		layout.setLayoutParams(paramLayout);
		layout.setId(layoutID);
		layout.setOnClickListener(this);


		if (linearFlag == 1) {
			layout.setOrientation(LinearLayout.HORIZONTAL);
			resultLayout = createAuthList(layout, infos);
		} else {
			layout.setOrientation(LinearLayout.VERTICAL);
			resultLayout = fillChoiceLayout(layout, infos);
		}
		return resultLayout;
	}

	/**
	 * Places one 150 dp square icon per authenticator, with a 120 dp left margin and 30 dp top and
	 * bottom margins, and joins their names with " + ", such as "A + B".
	 */
	private LinearLayout fillChoiceLayout(LinearLayout layout, AuthenticatorInfo[] infos)
	{
		LinearLayout.LayoutParams paramLayout;

		int resID = ResourceLookup.getDrawableRes(AsmListActivity.this, "asmlist_layout_bg");
		layout.setBackgroundResource(resID);

		int infoLength = infos.length;
		int padding = 30;
		int layoutLength = 150;
		int allign = 120;
		String resultString = "";

		LinearLayout imageLayout = new LinearLayout(this);
		imageLayout.setOrientation(LinearLayout.HORIZONTAL);
		imageLayout.setGravity(Gravity.CENTER_VERTICAL);
		paramLayout = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		imageLayout.setLayoutParams(paramLayout);

		for(int j = 0; j<infoLength; j++)
		{
			ImageView mi = new ImageView(this);

			int layoutLength_dpTopixel = dpToPixel(layoutLength);
			int allign_dpTopixel = dpToPixel(allign);
			int padding_dpTopixel = dpToPixel(padding);

			LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams
					(layoutLength_dpTopixel, layoutLength_dpTopixel);
			parameters.setMargins
					(allign_dpTopixel, padding_dpTopixel, 0, padding_dpTopixel);
			mi.setBackgroundResource(getAuthIcon(infos[j].getUserVerification()));
			mi.setLayoutParams(parameters);
			imageLayout.addView(mi);

			resultString += getVerificationName(infos[j].getUserVerification());
			if(j != infoLength-1)
				resultString += " + ";
		}
		paramLayout = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

		// setMargins takes pixels, so this left margin is 50 px and is not scaled by density.
		paramLayout.setMargins(50, 0, 0, 0);
		TextView textView = new TextView(this);
		textView.setText(resultString);
		textView.setLayoutParams(paramLayout);
		textView.setTextSize(20);

		textView.setTextColor(Color.rgb(74, 74, 74));

		layout.addView(imageLayout);
		layout.addView(textView);

		return layout;
	}

	/**
	 * Uses only the first authenticator. The defaults are a 60 dp icon, a 25 dp vertical margin, a
	 * 15 dp text margin and 21 sp text, and each is replaced by a dimension resource when its
	 * lookup returns a non-zero id.
	 */
	private LinearLayout createAuthList(LinearLayout layout,
										AuthenticatorInfo[] infos){

		AuthenticatorInfo info = infos[0];

		LinearLayout.LayoutParams paramLayout;

		int layoutLength = 60;
		int padding = 25;

		int layoutLength_dpTopixel = dpToPixel(layoutLength);

		int resideID = ResourceLookup.getDimenRes(AsmListActivity.this, "mf_auth_list_image_size");
		if (resideID != 0) {
			layoutLength_dpTopixel = getResources().getDimensionPixelSize(resideID);
		}

		int padding_dpTopixel = dpToPixel(padding);

		resideID = ResourceLookup.getDimenRes(AsmListActivity.this, "mf_auth_list_top_bottom_margin");
		if (resideID != 0) {
			padding_dpTopixel = getResources().getDimensionPixelSize(resideID);
		}

		paramLayout = new LinearLayout.LayoutParams(layoutLength_dpTopixel, layoutLength_dpTopixel);
		paramLayout.setMargins(0, padding_dpTopixel, 0, padding_dpTopixel);

		int icon = getAuthIcon(info.getUserVerification());
		ImageView mi = new ImageView(this);
		mi.setBackgroundResource(icon);
		mi.setLayoutParams(paramLayout);

		paramLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		int allign = 15;
		int allign_dpTopixel = dpToPixel(allign);
		resideID = ResourceLookup.getDimenRes(AsmListActivity.this, "mf_auth_list_text_margin");
		if (resideID != 0) {
			allign_dpTopixel = getResources().getDimensionPixelSize(resideID);
		}

		paramLayout.setMargins(allign_dpTopixel, dpToPixel(10), 0, dpToPixel(10));

		LinearLayout layoutVertical = new LinearLayout(this);
		layoutVertical.setOrientation(LinearLayout.VERTICAL);
		layoutVertical.setGravity(Gravity.CENTER_HORIZONTAL);
		layoutVertical.setLayoutParams(new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView textView = new TextView(this);
		textView.setText(getVerificationName(info.getUserVerification()));
		textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
		textView.setLayoutParams(paramLayout);
		textView.setTextSize(21);
		textView.setTextColor(Color.rgb(74, 74, 74));

		int textSize = 21;
		resideID = ResourceLookup.getDimenRes(AsmListActivity.this, "mf_auth_list_text_size");
		if (resideID != 0) {
			textSize = getResources().getDimensionPixelSize(resideID);
		}
		// A dimension resource is already in pixels, so PX is used for it; without one the 21
		// default is taken as SP.
		textView.setTextSize(resideID != 0 ? TypedValue.COMPLEX_UNIT_PX : TypedValue.COMPLEX_UNIT_SP, textSize);

		layoutVertical.addView(textView);
		layout.addView(mi);
		layout.addView(layoutVertical);

		return layout;
	}

	/**
	 * Types with no case here, such as 1 or 32, keep the ic_launcher drawable.
	 */
	private int getAuthIcon(int type){

		int path = ResourceLookup.getDrawableRes(AsmListActivity.this, "ic_launcher");

		switch(type){
			case 2:
				path = ResourceLookup.getDrawableRes(this, "auth_finger");
				break;
			case 4:
				path = ResourceLookup.getDrawableRes(this, "auth_passcode");
				break;
			case 8:
				path = ResourceLookup.getDrawableRes(this, "auth_voice");
				break;
			case 16:
				path = ResourceLookup.getDrawableRes(this, "auth_face");
				break;
			case 64:
				path = ResourceLookup.getDrawableRes(this, "auth_eye");
				break;
			case 128:
				path = ResourceLookup.getDrawableRes(this, "auth_pattern");
				break;
		}

		return path;
	}

	/**
	 * Unknown types fall back to "UserVerification [n]", so type 3 gives "UserVerification [3]".
	 * Types 2, 4 and 128 prefer a string resource and use the built-in literal when it is missing.
	 */
	private String getVerificationName(int type){

		String name = "UserVerification [" + type + "]";
		int resId;

		switch(type)
		{
			case 1:
				name = "Presence";
				break;
			case 2:
				if ((resId = ResourceLookup.getStringRes(this, "authenticator_names_fingerprint")) != 0) {
					name = getResources().getString(resId);
				} else {
					name = "지문";
				}
				break;
			case 4:
				if ((resId = ResourceLookup.getStringRes(this, "authenticator_names_passcode")) != 0) {
					name = getResources().getString(resId);
				} else {
					name = "패스코드";
				}
				break;
			case 8:
				name = "음성";
				break;
			case 16:
				name = "얼굴";
				break;
			case 32:
				name = "Location";
				break;
			case 64:
				name = "홍채";
				break;
			case 128:
				if ((resId = ResourceLookup.getStringRes(this, "authenticator_names_pattern")) != 0) {
					name = getResources().getString(resId);
				} else {
					name = "패턴";
				}
				break;
			case 256:
				name = "Handprint";
				break;
			case 512:
				name = "None";
				break;
			case 1024:
				name = "All";
				break;
		}

		return name;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
