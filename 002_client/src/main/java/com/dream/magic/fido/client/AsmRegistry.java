/*
 * Keeps a process-wide list of AsmSession objects, one per discovered ASM, and answers lookups
 * over their authenticator infos and app registrations. init creates the empty list and starts
 * discovery through AsmRequestSender. addASM then places each returned session at the slot its
 * request code gives, and later queries walk the list. The four counters are package-private and
 * read by the hasAvailable methods. clear zeroes them, resets every session without removing it,
 * drops the cached kData, and resets AsmRequestSender and ASMResponseReceiver as well. asms stays
 * null until init, so lookups made before it throw.
 */
package com.dream.magic.fido.client;

import android.content.Context;
import android.content.Intent;

import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.client.asm.protocol.AppRegistration;
import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;

import java.util.Iterator;
import java.util.Vector;

public class AsmRegistry {
	private static final String TAG = AsmRegistry.class.getSimpleName();

	/**
	 * Compared in pairs by hasAvailableAppRegister and hasAvailableASM; nothing in this class
	 * increments them, and clear sets all four to zero.
	 */
	static int currentAppRegisterCount;
	static int availableAppRegisterCount;

	static int currentASMCount;
	static int availableASMCount;

	private static Vector<AsmSession> asms;
	private static String kData = null;

	/**
	 * Matches through AsmSession.hasAAID, which compares by substring, and returns the first hit.
	 * With no match it falls back to the first session, so it never returns null, but an empty
	 * list makes elementAt(0) throw.
	 */
	public static AsmSession getASMByAAID(String aaid) {
		
		AppLog.log(TAG, "getASMByAAID in..");
		
		for (AsmSession asm : asms) {
			if (asm.hasAAID(aaid)) {
				AppLog.log(TAG, "matching aaid : " + aaid);
				return asm;
			}
		}
		return asms.elementAt(0);
	}
	
	public static boolean hasAvailableASM() {
		AppLog.log(TAG, "currentASMCount : " + currentASMCount + " , " + "availableASMCount : " + availableASMCount);
		// True once the current count has reached the available count: current 2 and available 2
		// gives true, current 1 and available 2 gives false, and after clear both are 0, so it
		// returns true.
		if (currentASMCount >= availableASMCount)
			return true;
		else
			return false;
	}

	public static boolean hasAvailableAppRegister() {
		AppLog.log(TAG, "currentAppRegisterCount : " + currentAppRegisterCount + " , " + "availableAppRegisterCount : " + availableAppRegisterCount);
		if (currentAppRegisterCount >= availableAppRegisterCount)
			return true;
		else
			return false;
	}
	
	public static Vector<AsmSession> getASMs() {
		return asms;
	}

	/**
	 * Replaces the list before discovery starts, so sessions from an earlier init are dropped; the
	 * listener and delay are passed straight to AsmRequestSender.sendDiscovery.
	 */
	public static void init(Context ctx, ASMProcessor.ASMProcessorResultCallback asmlistener, int delay) {
		asms = new Vector<AsmSession>();
		AsmRequestSender.sendDiscovery(ctx, asmlistener, delay);
	}

	public static void addASM(int aaidIndex, Intent asmintent) {
		// request codes are offset by 0x8000000
		int index = (aaidIndex - 134217728);
		AsmSession asm = new AsmSession();
		asm.setIntent(asmintent);

		AppLog.log(TAG, "addASM reqcode(index) = " + index);
		asms.add(index, asm);
	}

	/**
	 * The first pass sums the info counts to size the array exactly, and the second copies the
	 * infos in list order. kData ends up holding the value of the last session that has one, and
	 * keeps its previous value if none has.
	 */
	public static AuthenticatorInfo[] getAllAuthenticatorInfos() {
		int size = 0;
		for (AsmSession e : asms) {
			size += e.getAuthenticatorInfos().size();
		}

		int index = 0;
		AuthenticatorInfo[] authinfos = new AuthenticatorInfo[size];
		Iterator<AsmSession> it = asms.iterator();
		while (it.hasNext()) {
			AsmSession asm = it.next();
			Vector<AuthenticatorInfo> t = asm.getAuthenticatorInfos();
			for (AuthenticatorInfo info : t) {
				authinfos[index++] = info;
			}
			if (asm.getKData() != null) {
				kData = asm.getKData();
				
				AppLog.log(TAG, "KData : " + kData);
			}
		}

		for (AuthenticatorInfo info : authinfos) {
			
			AppLog.log(TAG, "authinfo's AAID := " + info.getAAID());
			
		}
		
		return authinfos;
	}

	public static String getKData() {
		return kData;
	}

	// returns the authenticator infos registered for the given appid, with their key ids set
	public static AuthenticatorInfo[] getAuthenticatorInfosByAppId(String appid) {

		AppLog.log(TAG, "appid : " + appid);

		// Slot i of a session's registrations pairs with its i-th authenticator info, so the
		// session must have been refreshed to that size. Each matching AppRegistration writes its
		// key ids into the shared info object and appends that info. An info matched by two
		// registrations therefore appears twice and holds the key ids of the later one.
		Vector<AuthenticatorInfo> infos = new Vector<AuthenticatorInfo>();
		for (AsmSession asm : asms) {
			if (asm == null)
				continue;

			Vector<AuthenticatorInfo> authinfos = asm.getAuthenticatorInfos();
			for (int i = 0; i < authinfos.size(); i++) {

				if (asm.getAppRegistration(i) != null) {
					AppRegistration[] appRegs = asm.getAppRegistration(i);
					for (AppRegistration appReg : appRegs) {
						
						AppLog.log(TAG, "Compare AppID : " + appReg.getAppID());
						
						if (appReg.getAppID().equals(appid)) {
							
							AppLog.log(TAG, "=======authinfo assign..========");
							AppLog.log(TAG, "KeyID length : " + appReg.getKeyIDs().length);

							for (int j = 0; j < appReg.getKeyIDs().length; j++) {

								AppLog.log(TAG, "KeyID Value [" + j + "] : "  + appReg.getKeyIDs()[j]);
							}

							(authinfos.get(i)).setKeyID(appReg.getKeyIDs());
							infos.add(authinfos.get(i));

							AppLog.log(TAG, "=============================");
						} else {
							
							AppLog.log(TAG, "Rest KeyID Value : " + appReg.getKeyIDs()[0]);
							
						}
					}

				}

			}
		}
		// Returns an empty array when nothing matches, whereas getAuthenticatorInfosForAppId
		// returns null in that case.
		AuthenticatorInfo[] authinfoarr = new AuthenticatorInfo[infos.size()];
		return infos.toArray(authinfoarr);
	}

	// returns null when no authenticator is registered for the given appid
	public static AuthenticatorInfo[] getAuthenticatorInfosForAppId(String appid) {

		AppLog.log(TAG, "appid : " + appid);

		// Counts matching registrations, not sessions, so one session can add several entries; the
		// second pass repeats the same loops to fill an array of exactly this size, so both passes
		// must see the same data.
		int matchingASM = 0;
		
		for (AsmSession asm : asms) {
			if (asm == null)
				continue;
			
			Vector<AuthenticatorInfo> authinfos = asm.getAuthenticatorInfos();

			AppLog.log(TAG, "authinfos.size() = " + authinfos.size());

			for (int i = 0; i < authinfos.size(); i++) {

				AppLog.log(TAG, "asm.getAppRegistration(" + i + ")= " + asm.getAppRegistration(i));

				if (asm.getAppRegistration(i) != null) {
					AppRegistration[] appRegs = asm.getAppRegistration(i);
					for (AppRegistration appReg : appRegs) {
						
						AppLog.log(TAG, "appReg.getAppID : " + appReg.getAppID());
						
						if (appReg.getAppID().equals(appid)) {
							
							AppLog.log(TAG, "match point...");
							
							matchingASM++;
						}
					}

				}

			}
		}

		AuthenticatorInfo[] retinfos = null;
		
		if (matchingASM > 0) {
			int index = 0;
			retinfos = new AuthenticatorInfo[matchingASM];

			for (AsmSession asm : asms) {
				if (asm == null)
					continue;
				Vector<AuthenticatorInfo> authinfos = asm.getAuthenticatorInfos();
				for (int i = 0; i < authinfos.size(); i++) {

					if (asm.getAppRegistration(i) != null) {
						AppRegistration[] appRegs = asm.getAppRegistration(i);
						for (AppRegistration appReg : appRegs) {
							if (appReg.getAppID().equals(appid)) {
								
								AppLog.log(TAG, "authinfo assign..");
								
								(authinfos.get(i)).setKeyID(appReg.getKeyIDs());
								// setKeyID changes the AuthenticatorInfo held by the session, so
								// the key ids stay on it for later callers too.
								retinfos[index++] = authinfos.get(i);
							}
						}

					}

				}
			}

		}

		return retinfos;
	}

	/**
	 * Unlike getASMByAAID, this returns null when no session has the info's AAID.
	 */
	public static AsmSession getASMByAuthenticatorInfo(AuthenticatorInfo authinfo) {
		AsmSession targetAsm = null;
		Iterator<AsmSession> it = asms.iterator();

		while (it.hasNext()) {
			AsmSession asm = it.next();
			if (asm.hasAAID(authinfo.getAAID())) {
				targetAsm = asm;
				break;
			}
		}
		return targetAsm;
	}

	public static void clear() {
		
		AppLog.log(TAG, "clear called...");
		
		availableAppRegisterCount = 0;
		availableASMCount = 0;
		currentAppRegisterCount = 0;
		currentASMCount = 0;

		// Sessions are reset rather than removed, so getASMs still returns the same session
		// objects, now empty.
		if(asms != null) {
			for(AsmSession asm : asms) {
				asm.reset();
			}
		}
		
		kData = null;
		
		AsmRequestSender.resetCounters();
		ASMResponseReceiver.resetState();

	}	
}
