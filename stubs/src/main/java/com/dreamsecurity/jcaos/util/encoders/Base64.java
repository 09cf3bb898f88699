// Stand-in for the maker's cryptography library class com.dreamsecurity.jcaos.util.encoders.Base64
// (the library is not available); hands the work on to BouncyCastle.
package com.dreamsecurity.jcaos.util.encoders;

public class Base64 {

    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }
}
