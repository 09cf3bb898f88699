/*
 * Finds an installed UAF client app and starts the client activity with an intent built for the
 * requested operation. findUafClient asks the PackageManager for activities that handle the
 * FIDO_OPERATION intent and keeps the first one whose package fits authType and, below API 21,
 * declares the FIDO_CLIENT permission. startUafOperation then targets either that stored package
 * and activity or, when authType % 1000 is not zero, a client activity inside this app. It adds
 * extras that depend on the intent type and hands the intent to UAFClient. For base types,
 * findUafClient must run first on the same instance, since it fills in the resolved names that
 * startUafOperation uses.
 */
package com.dream.magic.fido.rpsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dream.magic.fido.client.process.UAFClient;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.lib_fingerauth.util.CommonUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Finds the UAF Client and launches the UAF Client Activity.
 */
public final class UafClientLauncher {
	
	/**
	 * Package names are compared ignoring case against each resolved activity's package.
	 */
	private final String defaultPackage = "com.dream.magic.fido.client";
	private final String samsungPackage = "com.sec.android.fido.uaf.client";
	private final String crucialPackage = "com.crucialsoft.fido.client";
	
	/**
	 * Static, so it keeps the package of the most recent launch made by any instance.
	 */
	private static String lastPackageName = null;
	
	/**
	 * The last intent built by startUafOperation, or null if nothing was started yet.
	 */
	private Intent launchIntent = null;
	
	// Resolver info
	private String resolvedPackage = null;
	/**
	 * Both resolved names are set together only when a candidate matches, and stay null otherwise.
	 */
	private String resolvedActivity = null;
	
	// Variables passed through the constructor
	private Context context = null;

	/** Value passed to the client as the Magic Discover key */
	private int discoverKey = 0;
	private int authType = MAGIC_FIDO_TYPE.FIDO;
	
	/** Interface called when finishing Client Activity */
	private UAFClient.UAFClientFinishCallback finishCallback = null;
	
	/**
	 * Sent to the client as the "divideAuthStep" extra on every launch.
	 */
	private boolean divideAuthStep = false;
	
	/**
	 * Constructor without a discover key
	 * 
	 * @param context
	 * @param type
	 */
	public UafClientLauncher(Context context, int type) {
		this.context = context;
		this.authType = type;
		this.discoverKey = 0;  
	}

	/**
	 * Constructor with a discover key
	 * 
	 * @param context
	 * @param discoverKey
	 * @param type
	 */
	public UafClientLauncher(Context context, int discoverKey, int type) {
		this.context = context;
		this.authType = type;
		this.discoverKey = discoverKey;
	}

	/** Try to find a base type UAFClient */
	public final boolean findUafClient() throws PackageManager.NameNotFoundException, RpException {
		
		Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("application/fido.uaf_client+json");

		PackageManager pm = this.context.getPackageManager();
		List<ResolveInfo> activities = 
				pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
			
		// A null query result is reported as found without setting the resolved names.
		if(activities == null) return true;

		boolean availablePackage = false;

		// The first matching activity wins; each rejected candidate clears both fields, so no
		// earlier package is left behind.
		for(ResolveInfo activity:activities){
			resolvedPackage = activity.activityInfo.packageName;

			// MANUFACTURE accepts either of two packages, SAMSUNG only its own, and every other
			// type only the default package.
			if(authType == MAGIC_FIDO_TYPE.MANUFACTURE){
				availablePackage = (resolvedPackage.equalsIgnoreCase(samsungPackage) 
									|| resolvedPackage.equalsIgnoreCase(crucialPackage));
			}else if(authType == MAGIC_FIDO_TYPE.SAMSUNG){
				availablePackage = resolvedPackage.equalsIgnoreCase(samsungPackage);
			}else{
				availablePackage = resolvedPackage.equalsIgnoreCase(defaultPackage);
			}

			if(availablePackage && hasFidoPermission(resolvedPackage)){
				resolvedActivity = activity.activityInfo.name;
				break;
			}else{
				resolvedActivity = null;
				resolvedPackage = null;
			}
		}
		
		// An empty list or no match leaves both fields null and returns false.
		return ((resolvedActivity != null) && (resolvedPackage != null));
	}

	/**
	 * Check FIDO_CLIENT permissions
	 * 
	 * @param clientName
	 * @return
	 * @throws NameNotFoundException
	 */
	private boolean hasFidoPermission(String clientName) throws PackageManager.NameNotFoundException {
		
		// If API_LEVEL is 21 or higher, return true
		if(CommonUtil.getAPIVersion() >= 21) return true; 
		
		PackageManager pman = this.context.getPackageManager();
		PackageInfo pInfo = pman.getPackageInfo(clientName, PackageManager.GET_PERMISSIONS);

		String expectedPermission = "org.fidoalliance.uaf.permissions.FIDO_CLIENT";

		// matches() reads the expected string as a regular expression, so its dots match any
		// character.
		for (String permission : pInfo.requestedPermissions) {
			if (permission.matches(expectedPermission)) {
				return true;
			}
		}
		return false;
	}

	protected final void setDivideAuthStep(boolean _divide) {
		divideAuthStep = _divide;
	}
	
	/**
	 * start UAFClient Activity using found package and activity name 
	 * @throws RpException 
	 */
	protected final void startUafOperation(String intentType, String message, 
			String channelBindings, int requestCode, String kxs, UAFClient.UAFClientFinishCallback finishCallback) throws RpException {
		
		Intent intent = null;
		String packageName = null;
		String activityName = null;
		
		// For example, authType 1002 gives 2 and launches the in-app client activity with a plain
		// intent; a result of 0 uses the names stored by findUafClient.
		if ((authType % 1000) != 0) {
			intent = new Intent();
			packageName = this.context.getPackageName();
			activityName = "com.dream.magic.fido.client.process.UAFClientActivity";
			lastPackageName = this.context.getPackageName();
		} else {
			packageName = resolvedPackage;
			activityName = resolvedActivity;

			intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("application/fido.uaf_client+json");	
		}
		
		ComponentName name = new ComponentName(packageName, activityName);
		// Set again after the branch, so lastPackageName always holds the package actually
		// targeted.
		lastPackageName = packageName;
		intent.setComponent(name);
		intent.putExtra("UAFIntentType", intentType);

		// DISCOVER sends only the discover key. The other three types require a message and throw
		// RpException before anything is launched when it is missing.
		if (intentType.equals("DISCOVER")) {
			intent.putExtra(KFIDOType.MagicDiscoverKey, this.discoverKey);
			
		} else if (intentType.equals("CHECK_POLICY")) {
			if (message == null) {
				throw new RpException("message is requried attribute");
			}
			
			intent.putExtra("message", message);
			intent.putExtra("origin", (String) null);

		} else if (intentType.equals("UAF_OPERATION")) {
			if (message == null) {
				throw new RpException("message is requried attribute");
			}else{
				FidoLogger.log(this.getClass().getSimpleName(), "[Intent Type]msg : " + message);
				intent.putExtra("message", message);
 			}

			// UAF_OPERATION also requires channel bindings, while the exclusive data is optional.
			if (channelBindings == null) {
				throw new RpException("channelbinding is requried attribute");
			}else{
				FidoLogger.log(this.getClass().getSimpleName(), "[Intent Type]cha : " + channelBindings);
				intent.putExtra("channelBindings",
									channelBindings);
			}

			if (kxs != null) {
				FidoLogger.log(this.getClass().getSimpleName(), "[Intent Type]ExclusiveData : " + kxs);
				intent.putExtra("kexclusiveData", kxs);
			}

		}else if(intentType.equals("UAF_OPERATION_COMPLETION_STATUS")){
			if (message == null) {
				throw new RpException("message is requried attribute");
			}
			
			FidoLogger.log(this.getClass().getSimpleName(), "msg : " + message);
			intent.putExtra("message", message);
			intent.putExtra("responseCode", (Serializable) null);
		}
		
		intent.putExtra("divideAuthStep", divideAuthStep);
		this.launchIntent = intent;
		
		FidoLogger.log(this.getClass().getSimpleName(), "Package : " + packageName + "/ ActivityName : " + activityName);
		UAFClient uafClient = new UAFClient(this.context);
		// The finish callback is registered under requestCode before the client is started, so the
		// result can be routed back to it.
		uafClient.setUAFClientCallback(requestCode, finishCallback);
		uafClient.startUAFClient(intent);
	}

	/** Return the intent to launch the UAFClient Activity */
	protected final Intent getLaunchIntent() {
		return this.launchIntent;
	}
	
	protected static String getLastPackageName() {
		return lastPackageName;
	}
}
