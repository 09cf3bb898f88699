// Stand-in for the maker's cryptography library class com.dreamsecurity.jcaos.cms.SignedData
// (the library is not available); wraps BouncyCastle's CMS SignedData.
package com.dreamsecurity.jcaos.cms;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.IOException;

public class SignedData {

    private final CMSSignedData data;

    SignedData(CMSSignedData data) {
        this.data = data;
    }

    /** The ContentInfo in DER. */
    public byte[] getEncoded() throws IOException {
        return data.toASN1Structure().getEncoded(ASN1Encoding.DER);
    }

    /** True when every signer's signature verifies with its certificate inside the SignedData. */
    public boolean verify() throws Exception {
        for (SignerInformation signer : data.getSignerInfos().getSigners()) {
            Object cert = data.getCertificates().getMatches(signer.getSID()).iterator().next();
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) cert))) {
                return false;
            }
        }
        return true;
    }
}
