/*
 * Checks at runtime whether the phone-state read permission is granted and returns a status code,
 * recording any denied permissions in an instance field.
 */
package com.dream.magic.fido.rpsdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public final class PhonePermissionChecker {
	private static String[] requiredPermissions = {
		Manifest.permission.READ_PHONE_STATE
	};
	private static String[] permissionNames = {
		"\"전화 발신 및 통화\""
	};

	/**
	 * Stays null until a check finds a denied permission, and a later check that finds everything
	 * granted does not reset it.
	 */
	private String[] missingPermissions = null;

	public final String[] getRequiredPermissions() {
		return requiredPermissions;
	}
	
	/**
	 * Returns 212 when a required permission is missing, 312 otherwise.
	 */
	@SuppressLint("NewApi")
	public final int checkPermissions(Context ctx) {
		// The result stays 212 only on API 23 or later when a permission is denied; for example, a
		// denied READ_PHONE_STATE gives 212 and that one name in missingPermissions.
		int result = 212;
		
		if (Build.VERSION.SDK_INT >= 23) {
			int i;
			ArrayList<String> lackPermission = new ArrayList<String>();
			
			for (i=0; i<requiredPermissions.length; i++) {
				if (ctx.checkSelfPermission(requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
					lackPermission.add(requiredPermissions[i]);
				}
			}
			
			if (lackPermission.size() > 0) {
				missingPermissions = new String[lackPermission.size()];
				
				for (i=0; i<lackPermission.size(); i++) {
					missingPermissions[i] = lackPermission.get(i);
				}
			}
			else {
				result = 312;
			}
		}
		else {
			// Below API 23 permissions are granted at install time, so this branch reports 312.
			result = 312;
		}
		
		return result;
	}
}
