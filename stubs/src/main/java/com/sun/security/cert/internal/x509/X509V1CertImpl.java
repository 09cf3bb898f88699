/*
 * Stand-in for the platform's implementation of the legacy javax.security.cert.X509Certificate,
 * which Android has and the JDK 17 host (the JVM the SDK runs on under Robolectric) no longer
 * ships: there, X509Certificate.getInstance(byte[]) loads this class by name from the boot class
 * path, so the build appends it there (surefire -Xbootclasspath/a). It hands the work on to the
 * JDK's X.509 parser. The SDK's HttpHelper reads the TLS server certificate for channel binding
 * through getInstance.
 */
package com.sun.security.cert.internal.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public final class X509V1CertImpl extends X509Certificate {

	private final java.security.cert.X509Certificate cert;

	public X509V1CertImpl(byte[] encoded) throws CertificateException {
		try {
			cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
		} catch (java.security.cert.CertificateException e) {
			throw new CertificateException(e.getMessage());
		}
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		try {
			return cert.getEncoded();
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new CertificateEncodingException(e.getMessage());
		}
	}

	@Override
	public void verify(PublicKey key) throws CertificateException {
		verify(key, null);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException {
		try {
			if (sigProvider == null)
				cert.verify(key);
			else
				cert.verify(key, sigProvider);
		} catch (Exception e) {
			throw new CertificateException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return cert.toString();
	}

	@Override
	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity(new Date());
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		try {
			cert.checkValidity(date);
		} catch (java.security.cert.CertificateExpiredException e) {
			throw new CertificateExpiredException(e.getMessage());
		} catch (java.security.cert.CertificateNotYetValidException e) {
			throw new CertificateNotYetValidException(e.getMessage());
		}
	}

	@Override
	public int getVersion() {
		return cert.getVersion() - 1;
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	@Override
	public Principal getIssuerDN() {
		return cert.getIssuerX500Principal();
	}

	@Override
	public Principal getSubjectDN() {
		return cert.getSubjectX500Principal();
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	@Override
	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}
}
