/*
 * Forwards biometric-secret derivation and private-key encryption to an AuthCore that each
 * instance builds from its Context, passing itself as the first argument. It also offers a static
 * helper that reads a whole file into memory.
 */
package com.dream.magic.fido.authenticator.local.kfido;

import android.content.Context;

import com.dream.magic.fido.authenticator.auth.AuthCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;

public class KCertUtil {

    private Context mContext = null;
    private AuthCore mAuthCore = null;

    public KCertUtil(Context context) {
        mContext = context;
        mAuthCore = new AuthCore(mContext);
    }

    public byte[] getSecretPriKey(byte[] baAuthData, PrivateKey priKey, byte[] baRandom) throws Exception {
        return mAuthCore.getSecretPriKey(KCertUtil.this, baAuthData, priKey, baRandom);
    }

    public byte[] getBioSecretKey(byte[] baBigData, byte[] baRandom) {
        return mAuthCore.getBioSecretKey(KCertUtil.this, baBigData, baRandom);
    }


    /**
     * Reads in 4096-byte chunks until read returns -1, so an empty file yields an empty array. A
     * missing file makes FileInputStream throw FileNotFoundException, which propagates after the
     * finally block runs. Calling toByteArray after close is fine because closing a
     * ByteArrayOutputStream has no effect.
     */
    public static byte[] readBytes(String location) throws IOException {
        File src_file = new File(location);
        InputStream inputStream = null;
        ByteArrayOutputStream bOutputStream = null;
        try {
            byte[] buf = new byte[4096];
            int len = 0;
            bOutputStream = new ByteArrayOutputStream();
            inputStream = new FileInputStream(src_file);
            while ((len = inputStream.read(buf)) != -1) {
                bOutputStream.write(buf, 0, len);
            }
        } finally {
            try {
                if (bOutputStream != null) {
                    bOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bOutputStream.toByteArray();
    }
}
