// Stand-in for the maker's cryptography library class com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo
// (the library is not available); a decrypted PKCS#8 PrivateKeyInfo, read with BouncyCastle.
package com.dreamsecurity.jcaos.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.IOException;
import java.security.PrivateKey;

public class PKCS8PrivateKeyInfo {

    /** The Korean certificate key attribute randomNum (identity-check random). */
    private static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

    private final PrivateKeyInfo info;

    PKCS8PrivateKeyInfo(PrivateKeyInfo info) {
        this.info = info;
    }

    /** The key through the platform's key factory, from the PrivateKeyInfo without its attributes. */
    public PrivateKey getPrivateKey() throws IOException {
        return new JcaPEMKeyConverter().getPrivateKey(
                new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey()));
    }

    /** The bytes of the randomNum attribute, or null when the key has none. */
    public byte[] getRandom() {
        if (info.getAttributes() != null) {
            for (ASN1Encodable e : info.getAttributes()) {
                Attribute a = Attribute.getInstance(e);
                if (RANDOM_NUM.equals(a.getAttrType())) {
                    return DERBitString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
                }
            }
        }
        return null;
    }
}
