/*
 * Helpers for building hash inputs: a SHA-256 over four concatenated byte arrays, the SHA-1 of the
 * calling app's first signing certificate, and a fixed default user ID.
 */
package com.dream.magic.fido.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.util.ByteHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AuthUtils {

	/**
	 * Concatenates the four arrays in argument order and hashes the result with SHA-256, giving 32
	 * bytes; returns null if the hash helper throws AuthException.
	 */
	public static byte[] sha256Concat(byte[] hash1, byte[] hash2, byte[] hash3, byte[] hash4) {

		byte[] digest = null;
		byte[] merged_bytes = ByteHelper.mergeMultipleByteArray(new byte[][]{hash1, hash2, hash3, hash4});
		try {
			digest = CryptoHelper.hashWithSHA256(merged_bytes);
		} catch (AuthException e) {
			e.printStackTrace();
		}
		
		return digest;
	}
	
	/**
	 * context must be an Activity, since it is cast to read the calling package. The caller's uid
	 * is looked up first, and the first package sharing that uid is used; if the uid lookup fails,
	 * the calling package name is used directly. Either path falls back to this app's own package
	 * when no name is found.
	 */
	public static byte[] getCallerCertHash(Context context) {

		String packageName = null;
		boolean fail = false;
		int uid = 0;

		try {
			ApplicationInfo ainfo = context.getPackageManager().getApplicationInfo(((Activity)context).getCallingPackage(), PackageManager.GET_META_DATA);
			uid = ainfo.uid;
		} catch (PackageManager.NameNotFoundException e) {
			fail = true;
		}

		if (!fail) {
			String packageNames[] = context.getPackageManager().getPackagesForUid(uid);	

			if (packageNames == null) {
				packageName = context.getPackageName();

			} else{
				packageName = packageNames[0];
			}

			if(packageName == null)
				return null;

			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);				
				// Only the first signature is hashed: it is parsed as an X.509 certificate, and
				// the SHA-1 of its DER encoding gives a 20-byte result; any failure returns null.
				byte[] cert = packageInfo.signatures[0].toByteArray();
				InputStream input = new ByteArrayInputStream(cert);

				CertificateFactory cf = CertificateFactory.getInstance("X509");
				X509Certificate c = (X509Certificate) cf.generateCertificate(input);
				
				MessageDigest md = MessageDigest.getInstance("SHA1");
				byte[] hash = md.digest(c.getEncoded());

				return hash;

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		} else {

			packageName = ((Activity) context).getCallingPackage();

			if (packageName == null) {
				FAuthLog.debug(AuthUtils.class.getName(), "UIDNull_packageName");
				packageName = context.getPackageName();
			}

			if (packageName == null) {

				return null;

			}


			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				byte[] cert = packageInfo.signatures[0].toByteArray();
				InputStream input = new ByteArrayInputStream(cert);

				CertificateFactory cf = CertificateFactory.getInstance("X509");
				X509Certificate c = (X509Certificate) cf.generateCertificate(input);
				MessageDigest md = MessageDigest.getInstance("SHA1");
				byte[] hash = md.digest(c.getEncoded());

				return hash;

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}
	}	
	
	public static byte[] getDefaultUserId(){
		
		// The 11 ASCII characters encode to 11 bytes under the default charset.
		return "defaultUser".getBytes();
		
	}
}
