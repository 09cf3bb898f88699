/*
 * Holds what the client knows about one ASM: the intent used to reach it, the authenticator infos
 * it reported, extra infos, per-authenticator app registrations and an optional kData string.
 * appRegistrations is a parallel list whose slot i belongs to slot i of authenticatorInfos.
 * refresh sizes it to match after infos are added, and only then can setAppRegistration and
 * getAppRegistration use those slots. AAID lookups match by substring, not equality.
 */
package com.dream.magic.fido.client;

import android.content.Intent;

import com.dream.magic.fido.client.asm.protocol.AppRegistration;
import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;

import java.util.Vector;

public class AsmSession {
	private final String tag = AsmSession.class.getSimpleName();
	
	private Intent intent;
	private Vector<AuthenticatorInfo> authenticatorInfos;
	private Vector<AuthenticatorInfo> extraInfos;
	private Vector<AppRegistration[]> appRegistrations;
	private String kData;
	
	/**
	 * Scans every info without stopping, so the last matching one wins; it returns -1 when no AAID
	 * contains aaid.
	 */
	public final Short findIndexByAAID(String aaid) {
		Short ai = -1;
		for (int i = 0; i < authenticatorInfos.size(); i++) {
			if(authenticatorInfos.get(i).getAAID().indexOf(aaid) != -1) {
				ai = authenticatorInfos.get(i).getAuthenticatorIndex();
			}
		}	
		return ai;
	}

	public final Intent getIntent() {
		return intent;
	}

	public final void setIntent(Intent intent) {
		this.intent = intent;
	}
	
	public final void addAuthenticatorInfos(AuthenticatorInfo[] infos) {
		for(AuthenticatorInfo info : infos) {
			authenticatorInfos.add(info);
		}
	}

	public final boolean hasAAID(String aaid) {
		for (AuthenticatorInfo info : authenticatorInfos) {
			if(info.getAAID().indexOf(aaid) != -1) {
				return true;
			}
		}		
		return false;
	}
		
	public final Vector<AuthenticatorInfo> getAuthenticatorInfos() {
		return authenticatorInfos;
	}

	/**
	 * Vector.get throws if i is not below the current size, and a slot that refresh created but
	 * nothing has set returns null.
	 */
	public final AppRegistration[] getAppRegistration(int i) {
		AppLog.log(tag, this.toString()+ " reginfolist.get : [" + i + "] = " + appRegistrations.get(i) + " reginfolist instance is " + appRegistrations.toString());
		return appRegistrations.get(i);
	}

	public final void refresh() {
		// setSize pads new slots with null and drops slots beyond the info count, so registrations
		// already stored at lower slots are kept.
		this.appRegistrations.setSize(authenticatorInfos.size());
	}
	
	public final void setAppRegistration(int i, AppRegistration[] appregs) {
		AppLog.log(tag, this.toString()+ " reginfolist.add : [" + i + "] = " + appregs + " reginfolist instance is " + appRegistrations.toString());
		
		AppLog.log("Actiithy확인 ", " reginfo : " + appregs.length + " / ");

		for (int j = 0; j < appregs.length; j++) {
			String[] t = appregs[j].getKeyIDs();
			for (int k = 0; k < t.length; k++)
				AppLog.log("Actiithy확인 ", "reginfo " + k + " : " + t[k]);
		}
		
		// Vector.set needs i below the current size, which refresh provides.
		this.appRegistrations.set(i, appregs);
	}

	public final void addExtraInfo(AuthenticatorInfo info) {
		extraInfos.add(info);
	}

	public final void setKData(String kData) {
		this.kData = kData;
	}

	public final String getKData() {
		return kData;
	}

	/**
	 * Empties all lists. appRegistrations goes back to size 0, so refresh is
	 * needed before setAppRegistration again.
	 */
	public final void reset() {
		this.intent = null;
		this.kData = null;
		this.authenticatorInfos.clear();
		this.extraInfos.clear();
		this.appRegistrations.clear();
	}

	public AsmSession() {
		authenticatorInfos = new Vector<AuthenticatorInfo>();
		extraInfos = new Vector<AuthenticatorInfo>();
		appRegistrations = new Vector<AppRegistration[]>();		
		kData = null;
	}
}
