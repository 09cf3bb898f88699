/*
 * Builds the FIDO UAF facet ID of the calling Android app and checks a caller-given app ID against
 * it. getFacetId relies on getApkKeyHash, which picks the caller's package (or this one), hashes
 * its first signing certificate with SHA-1 and prefixes "android:apk-key-hash:".
 */
package com.dream.magic.fido.client.process;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.dream.magic.fido.client.AppLog;
import com.dream.magic.fido.uaf.exception.UAFException;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class FacetResolver {
    private static final String tag = FacetResolver.class.getSimpleName();

    public static String getFacetId(Context context, String str) throws PackageManager.NameNotFoundException, UAFException {
        String apkKeyHash = getApkKeyHash(context);
        AppLog.debug(tag, "FacetID fom Anroid = " + apkKeyHash);
        if (apkKeyHash == null) {
            throw new UAFException(255);
        } else if (str == null || str.isEmpty()) {
            AppLog.debug(tag, "in case that appid is null");
            return apkKeyHash;
        } else if (!str.contains("https") && apkKeyHash.equalsIgnoreCase(str)) {
            AppLog.debug(tag, "in case that appid is facetid");
            return apkKeyHash;
        } else if (str.contains("https")) {
            AppLog.debug(tag, "in case that appid is url");
            return str;
        } else if (str.contains("http")) {
            throw new UAFException(6);
        } else {
            throw new UAFException(7);
        }
    }

    public static String getApkKeyHash(Context context) {
        String str;
        // Resolve the calling package; fall back to this package on any failure.
        try {
            // A non-Activity context or a null calling package throws here, and the catch falls
            // back to this app's own package.
            int i = context.getPackageManager().getApplicationInfo(((Activity) context).getCallingPackage(), 128).uid;
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(i);
            if (packagesForUid == null) {
                AppLog.debug(tag, "packageNames is null");
                str = context.getPackageName();
            } else {
                // Only the first package sharing the uid is used.
                str = packagesForUid[0];
            }
        } catch (Exception e) {
            str = context.getPackageName();
        }
        try {
            // Flag 64 is GET_SIGNATURES; only signatures[0] is hashed below.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(str, 64);
            byte[] toByteArray = packageInfo.signatures[0].toByteArray();
            X509Certificate x509Certificate = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(toByteArray));
            MessageDigest instance = MessageDigest.getInstance("SHA1");
            // Base64 flag 3 is NO_PADDING|NO_WRAP, so the 20-byte digest becomes 27 characters
            // with no trailing "=".
            return "android:apk-key-hash:" + Base64.encodeToString(instance.digest(x509Certificate.getEncoded()), 3);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
            return null;
        } catch (CertificateException e3) {
            e3.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e4) {
            e4.printStackTrace();
            return null;
        }
    }
}
