// Stand-in for the maker's cryptography library class com.dreamsecurity.jcaos.cms.SignedDataGenerator
// (the library is not available); builds CMS SignedData with BouncyCastle.
package com.dreamsecurity.jcaos.cms;

import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.security.PrivateKey;

public class SignedDataGenerator {

    private byte[] content;

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * One signer with the certificate included and the content attached. hashAlg is a digest name
     * ("SHA1", "SHA256"), joined with the key's algorithm, or a full signature name ("SHA384withRSA").
     */
    public SignedData generate(X509Certificate signCert, PKCS8PrivateKeyInfo key, String hashAlg) throws Exception {
        PrivateKey privateKey = key.getPrivateKey();
        String keyAlg = "EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm();
        String sigAlg = hashAlg.contains("with") ? hashAlg : hashAlg + "with" + keyAlg;
        X509CertificateHolder cert = new X509CertificateHolder(signCert.getEncoded());

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder(sigAlg).build(privateKey), cert));
        gen.addCertificate(cert);
        return new SignedData(gen.generate(new CMSProcessableByteArray(content), true));
    }
}
