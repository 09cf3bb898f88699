// Stand-in for the maker's cryptography library class com.dreamsecurity.jcaos.jce.provider.JCAOSProvider
// (the library is not available); registers the BouncyCastle provider instead of the maker's one.
package com.dreamsecurity.jcaos.jce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

public class JCAOSProvider {

    /** Adds BouncyCastle at the end of the provider list unless a provider of that name is present. */
    public static void installProvider(boolean first) {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
