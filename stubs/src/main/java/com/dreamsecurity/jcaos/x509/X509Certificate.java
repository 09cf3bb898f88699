// Stand-in for the maker's cryptography library class com.dreamsecurity.jcaos.x509.X509Certificate
// (the library is not available); hands the work on to the JDK certificate factory and BouncyCastle.
package com.dreamsecurity.jcaos.x509;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

public class X509Certificate {

    private final java.security.cert.X509Certificate cert;

    private X509Certificate(java.security.cert.X509Certificate cert) {
        this.cert = cert;
    }

    /** Parses a DER certificate; bad input gives an IOException. */
    public static X509Certificate getInstance(byte[] der) throws IOException {
        try {
            return new X509Certificate((java.security.cert.X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
        } catch (CertificateException | RuntimeException e) {
            throw new IOException(e);
        }
    }

    /** The name in RFC 2253 form, most specific part first (e.g. "CN=...,OU=...,O=...,C=KR"). */
    public Principal getSubjectDN() {
        return cert.getSubjectX500Principal();
    }

    public Principal getIssuerDN() {
        return cert.getIssuerX500Principal();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public byte[] getEncoded() {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The certificate policies extension, or null when the certificate has none. */
    public CertificatePolicies getCertificatePolicies() throws IOException {
        byte[] ext = cert.getExtensionValue("2.5.29.32");
        if (ext == null) {
            return null;
        }
        return new CertificatePolicies(org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(
                ASN1OctetString.getInstance(ext).getOctets()).getPolicyInformation());
    }

    public static class CertificatePolicies {

        private final PolicyInformation[] policies;

        CertificatePolicies(PolicyInformation[] policies) {
            this.policies = policies;
        }

        /** The dotted OID of the policy at the given position. */
        public String getPolicyIdentifier(int index) {
            return policies[index].getPolicyIdentifier().getId();
        }

        /** The dotted OIDs of all policies, joined by commas. */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (PolicyInformation p : policies) {
                sb.append(sb.length() == 0 ? "" : ",").append(p.getPolicyIdentifier().getId());
            }
            return sb.toString();
        }
    }
}
