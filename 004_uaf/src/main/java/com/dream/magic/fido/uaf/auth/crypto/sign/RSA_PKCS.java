/*
 * Holds RSA key material in BigInteger fields and supplies the building blocks for PKCS#1 RSA
 * signing: DER key parsing, key-pair generation, MGF1 masking, padding checks and the CRT
 * private-key operation. setPublicKey and setPrivateKey walk the DER bytes through readLength,
 * which returns each element's body length and leaves its header size in the shared headerLength
 * field, so every call is followed by adding headerLength to the offset before the next call
 * overwrites it. Both setters also fill nModLength, which checkPkcs1pad relies on.
 * privateOperation needs the CRT fields from setPrivateKey, and maskGeneratorFunction1 needs lHash
 * to hold an array of the digest's output length.
 */
package com.dream.magic.fido.uaf.auth.crypto.sign;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Description : PKCS 형식의 RSA 서명/검증을 처리하는 클래스 
 */
public class RSA_PKCS {

    public BigInteger		bnModulus;				// n : modulus
    public BigInteger		bnPublicExponent;		// e : public exponent
    public BigInteger		bnPrivateExponent;		// d : private exponent
    public BigInteger		bnPrime1; 				// p : prime1
    public BigInteger		bnPrime2; 				// q : prime2
    public BigInteger		bnExponent1; 			// d mod (p-1)
    public BigInteger		bnExponent2; 			// d mod (q-1)
    public BigInteger		bnCoefficient; 			// q^{-1} mod p  
    /**
     * Modulus size in bytes, rounded up from its bit length; a 2048-bit modulus gives 256 even
     * when DER stored 257 bytes.
     */
    public int				nModLength;  
    /**
     * Each flag is set true only as the last step of the matching setter, so it stays false if
     * parsing throws part way.
     */
    public boolean			isSetPrivateKey = false;
    public boolean			isSetPublicKey = false;
    /**
     * Source of randomness for prime generation in generateKeyPair.
     */
    public Random			rand;
    private Digest  digest;
    /**
     * Only its length is read in this document: maskGeneratorFunction1 uses it as the hash output
     * size, so it must be set before MGF1 runs.
     */
    public byte[]          lHash = null;

    /**
     * setPrivateKey unwraps the outer PrivateKeyInfo layer only for KEYTYPE_PRIKEYINFO; any other
     * value is parsed as a bare PKCS#1 RSAPrivateKey.
     */
    public static final int KEYTYPE_PKCS1    = 1; 
    public static final int KEYTYPE_PRIKEYINFO  = 2;
     
    /**
     * The digest is used only by maskGeneratorFunction1; a SecureRandom is created per instance
     * for key generation.
     */
    public RSA_PKCS(Digest digest) {
        this.digest = digest;
        this.rand = new SecureRandom();
    }

    /**
     * Tag byte plus length bytes of the element last read by readLength; overwritten on every
     * call.
     */
    private int headerLength; 
    /**
     * Checks that the tag at int_pos equals typeConfirm, then decodes a DER length: short form
     * when the high bit is clear, otherwise the low seven bits count big-endian length bytes.
     * Example: 30 82 01 0A gives 2 length bytes, length 0x010A = 266, headerLength 4.
     */
    private final int readLength (byte[] enc_array, int int_pos, int typeConfirm) throws AlgorithmException {
        int i = 0;
        int j = 0;
        int nLen = 0;
        byte bLength = 0;

        if ( enc_array[int_pos+i] == (byte)typeConfirm)  i++;
        else throw new AlgorithmException("Invalid ASN.1 type");

        // Short form, e.g. 02 03 gives length 3 and a header of 2.
        if ((enc_array[int_pos+i] & 0x80) == 0x00 ) { 
            bLength = enc_array[int_pos+i];
            i++;
            nLen = bLength & 0x07F;
        }
        else {
            bLength = enc_array[int_pos+i];
            i++;
            j = bLength & 0x07F;
            for ( int k=0; k<j; k++ ) {
                nLen <<= 8; 
                nLen |= enc_array[int_pos+i++] & 0xff;
            }
        }
        this.headerLength = i;
        return nLen;
    }   
   
    /**
     * set RSA public key information 
     */
    public void setPublicKey(byte[] pbPubKey) throws AlgorithmException{

        byte[] pbTemp;
        int i = 0;
        int nASN1Len = 0;
        int nModLen = 0;
        int nPubExp = 0; 
        // 30 82 01 0A 02(2) 82(2) 01 01(257) 00(1) A9 B3 90 7B AC F0 6E 9E 06 C4 03 75 52 73 
        //                                                          .
        //                                                          .
        //                                                          .
        // B3 12 A1 74 AB 84 27 02 03(3) 01 00 01(65537)
        
        // ASN.1 type (SEQUENCE)
        nASN1Len = readLength( pbPubKey, i, 0x30);
        i += headerLength;
        // The outer SEQUENCE must end exactly at the end of the array, so trailing or missing
        // bytes throw.
        if (nASN1Len+i != pbPubKey.length) {
            throw new AlgorithmException("Invalid ASN.1 data");
        }

        // DER prepends 00 when the top bit is set, so a 2048-bit modulus arrives as 257 bytes; the
        // signum-1 constructor reads the bytes as unsigned either way.
        nModLen = readLength( pbPubKey, i, 2);
        i += headerLength;
        pbTemp = new byte[nModLen];
        System.arraycopy(pbPubKey, i, pbTemp, 0, nModLen);
        i += nModLen;
        this.bnModulus = new BigInteger(1, pbTemp);
        // Taken from bitLength rather than nModLen so that the leading 00 is not counted: 257
        // bytes gives 2048 bits, then (2048+7)/8 = 256.
        this.nModLength = (bnModulus.bitLength() + 7) / 8;

        // Public exponent, e.g. 02 03 01 00 01 gives 65537.
        nPubExp = readLength( pbPubKey, i, 2);
        i += headerLength;
        pbTemp = new byte[nPubExp];
        System.arraycopy(pbPubKey, i, pbTemp, 0, nPubExp);
        this.bnPublicExponent = new BigInteger(1, pbTemp);
        this.isSetPublicKey = true;
    }

    /**
     * set RSA private key information 
     */
    public void setPrivateKey(byte[] pbPriKey, int keyFormatType) throws AlgorithmException{
        
        byte[] pbTemp;
        int i = 0;
        int nASN1Len = 0;
        int nModLen;
        int nPubExp;
        int nPriExp;
        int nPrime1;
        int nPrime2;
        int nExp1;
        int nExp2;
        int nCoef;        
        
        // Skips the version INTEGER and the whole algorithm SEQUENCE without checking the OID,
        // then steps past the OCTET STRING header so i lands on the inner RSAPrivateKey SEQUENCE.
        if ( keyFormatType == KEYTYPE_PRIKEYINFO)
        {
            // ASN.1 type (SEQUENCE)
            nASN1Len = readLength( pbPriKey, i, 0x30);
            i += headerLength;
            
            if (nASN1Len+i != pbPriKey.length) {
                throw new AlgorithmException("Invalid ASN.1 data");
            }
            
        //  SEQUENCE (3 elem)
        //  INTEGER (0) , Version
        //  SEQUENCE (2 elem) , PrivateKeyAlgorithm
        //  OBJECT IDENTIFIER (1.2.840.113549.1.1.1)
        //  NULL 
        //  OCTET STRING(1 elem)
            
        // ASN.1 type (INTEGER), Version
            int ver = readLength( pbPriKey, i, 2);
            i += headerLength + ver;
          // ASN.1 type (SEQUENCE)
            nASN1Len = readLength( pbPriKey, i, 0x30);
            i += headerLength;
          // ASN.1 type (OCTET)
            i += nASN1Len;
            nASN1Len = readLength( pbPriKey, i, 0x04);
            i += headerLength;
        }

        //          02 01 00                // Ver 
        //          02 82 01 01 00           // Modulus 
        //          02 03 01 00 01          // Public Exponent
        //          02 82 01 00 ............ // Private Exponent
        //          02 82 00 C5 .............// Prime 1 
        //          02 82 00 C5 .............// Prime 2
        //          02 82 00 C4 .............// Exponent1 : d mod (p-1) 
        //          02 82 00 C5 .............// Exponent2 : d mod (q-1)
        //          02 82 00 C5 .............// Coefficient : q^-1 mod p
                                                
        // ASN.1 type (SEQUENCE)
        nASN1Len = readLength( pbPriKey, i, 0x30);
        i += this.headerLength;
        // In the wrapped case the inner SEQUENCE must also end at the array end, so nothing may
        // follow it.
        if (nASN1Len+i != pbPriKey.length) {
            throw new AlgorithmException("Invalid ASN.1 data");
        }

        // Version
        int ver_len = 0;
        // The version value is skipped, not checked.
        ver_len = readLength( pbPriKey, i, 2);
        i += headerLength ;
        i += ver_len;

        // Modulus 
        nModLen = readLength( pbPriKey, i, 2);
        i += headerLength;
        pbTemp = new byte[nModLen];
        System.arraycopy(pbPriKey, i, pbTemp, 0, nModLen);
        i += nModLen;
        this.bnModulus = new BigInteger(1, pbTemp);
        this.nModLength = (bnModulus.bitLength() + 7) / 8;

        // Public Exponent(e)
        nPubExp = readLength( pbPriKey, i, 2);
        i += headerLength;
        pbTemp = new byte[nPubExp];
        System.arraycopy(pbPriKey, i, pbTemp, 0, nPubExp);
        i += nPubExp;
        this.bnPublicExponent = new BigInteger(1, pbTemp);

        // Private Exponent(d)
        nPriExp = readLength( pbPriKey, i, 2);
        i += headerLength;
        pbTemp = new byte[nPriExp];
        System.arraycopy(pbPriKey, i, pbTemp, 0, nPriExp);
        i += nPriExp;
        this.bnPrivateExponent = new BigInteger(1, pbTemp);
        
        // Prime 1
        nPrime1 = readLength( pbPriKey, i, 2);
        i += headerLength;
        pbTemp = new byte[nPrime1];
        System.arraycopy(pbPriKey, i, pbTemp, 0, nPrime1);
        i += nPrime1;
        this.bnPrime1 = new BigInteger(1, pbTemp);

        // Prime 2
        nPrime2 = readLength( pbPriKey, i, 2);
        i += headerLength;
        pbTemp = new byte[nPrime2];
        System.arraycopy(pbPriKey, i, pbTemp, 0, nPrime2);
        i += nPrime2;
        this.bnPrime2 = new BigInteger(1, pbTemp);

        // Exponent1
        nExp1 = readLength( pbPriKey, i, 2);
        i += headerLength;
        pbTemp = new byte[nExp1];
        System.arraycopy(pbPriKey, i, pbTemp, 0, nExp1);
        i += nExp1;
        this.bnExponent1 = new BigInteger(1, pbTemp);
        
        // Exponent2
        nExp2 = readLength( pbPriKey, i, 2);
        i += headerLength;
        pbTemp = new byte[nExp2];
        System.arraycopy(pbPriKey, i, pbTemp, 0, nExp2);
        i += nExp2;
        this.bnExponent2 = new BigInteger(1, pbTemp);

        // Coefficient
        nCoef = readLength( pbPriKey, i, 2);
        i += headerLength;
        pbTemp = new byte[nCoef];
        System.arraycopy(pbPriKey, i, pbTemp, 0, nCoef);
        i += nCoef;
        this.bnCoefficient = new BigInteger(1, pbTemp);
        
        this.isSetPrivateKey = true;
    }
    
    /**
     * Generate RSA key pair (public, private) 
     */    
    public BigInteger[] generateKeyPair(int nBitLength) throws AlgorithmException{
        // nBitLength : Key Size
        BigInteger[] b = new BigInteger[8];

        BigInteger p, q, n, d, e;
        int bitLength = nBitLength;
        // p takes the extra bit on odd sizes: 2049 gives p 1025 bits and q 1024.
        int bitLengthP = (bitLength + 1) / 2;
        int bitLengthQ = bitLength - bitLengthP;
        // Certainty for the probable-prime constructor: each candidate is prime with probability
        // above 1 - 2^-20.
        int iterations = 20;
        
        //use Fermat F4 exponent (0x10001)
        e = BigInteger.valueOf(0x10001);

        // Redraws p until gcd(e, p-1) is 1, which makes e invertible modulo p-1.
        do {
            p = new BigInteger(bitLengthP, iterations, rand);
        }
        while (p.mod(e).equals(BigInteger.ONE) || !e.gcd(p.subtract(BigInteger.ONE)).equals(BigInteger.ONE));

        // only q is regenerated until the modulus has the requested size
        do {
            do {
                q = new BigInteger(bitLengthQ, iterations, rand);
            }
            while (q.equals(p) || q.mod(e).equals(BigInteger.ONE) || !e.gcd(q.subtract(BigInteger.ONE)).equals(BigInteger.ONE) );
    
            n = p.multiply(q);
            // A product of a 1024-bit and a 1024-bit prime can have 2047 bits; in that case only q
            // is redrawn.
            if (n.bitLength() == bitLength) {
                break;
            }
            // Keeps the larger of the two primes as p before the next q is drawn.
            p = p.max(q);
        } 
        while (true);
        
        // Puts the larger prime first so that coeff = q^-1 mod p matches the CRT recombination in
        // privateOperation.
        if (p.compareTo(q) < 0) {
            BigInteger t = p;
            p = q;
            q = t;
        }
        BigInteger p1 = p.subtract(BigInteger.ONE);
        BigInteger q1 = q.subtract(BigInteger.ONE);
        BigInteger phi = p1.multiply(q1);
        // d is the inverse of e modulo (p-1)(q-1).
        d = e.modInverse(phi);

        BigInteger exp1 = d.remainder(p1);
        BigInteger exp2 = d.remainder(q1);
        BigInteger coeff = q.modInverse(p);
        
        // Order matches the RSAPrivateKey fields after the version, as read by setPrivateKey.
        b[0] = n;		// Modulus
        b[1] = e; 		// public Exponent
        b[2] = d;		// private Exponent
        b[3] = p;       // prime1
        b[4] = q;		// prime2
        b[5] = exp1;	// d mod (p-1)
        b[6] = exp2;	// d mod (q-1)
        b[7] = coeff;	// q^-1 mod p
    
        return b;
    }

    /**
     * MGF1 mask generation: concatenates Hash(seed || counter) blocks up to keyLen bytes.
     */
    public byte[] maskGeneratorFunction1(byte[] seed, int seed_offset, int seedLen, int keyLen) throws AlgorithmException {
        byte[] mask = new byte[keyLen];
        byte[] temp = lHash;
        temp = null;

        byte[] cnt = new byte[4];
        int counter =0;
        // Copies the slice so every round hashes the same seed bytes.
        byte[] message = new byte[seedLen];
        System.arraycopy(seed, seed_offset, message, 0, seedLen);
        
        do {
            writeInt(counter, cnt);

            digest.init();
            digest.update(message);
            digest.update(cnt);
            temp = digest.doFinal();
            System.arraycopy(temp, 0, mask, counter*lHash.length, lHash.length);
        
            counter++;
        } while (counter < keyLen / lHash.length);
 
        if((counter * lHash.length) < keyLen) {
            writeInt(counter, cnt);
            digest.init();
            digest.update(message);
            digest.update(cnt);
            temp = digest.doFinal();
            System.arraycopy(temp, 0, mask, counter*lHash.length, keyLen - (counter * lHash.length));
        }
        return mask;
    }

    /**
     * Big-endian encoding, e.g. 3 becomes 00 00 00 03.
     */
    private static void writeInt(int i, byte[] buf) {
        buf[0] = (byte) (i >> 24);
        buf[1] = (byte) (i >>> 16);
        buf[2] = (byte) (i >>> 8);
        buf[3] = (byte) i;
    }
    
    /**
     * Checks a PKCS#1 v1.5 block whose leading 00 is already stripped, so m is one byte shorter
     * than the modulus. m[0] is the block type, and the scan for the 00 separator starts at index
     * 2. Type 1 needs every padding byte to be 0xFF and a separator at index 9 or later, which
     * means at least eight padding bytes. Returns the bytes after the separator.
     */
    public byte[] checkPkcs1pad(byte[] m, byte blockType) throws AlgorithmException{
        int j;
        
        if (m.length != nModLength-1 || m[0] != blockType) {
            throw new AlgorithmException("Invalid block type");
        }
        for (j = 2; j < m.length; j++) {
            if (m[j] == 0) break;
            if (blockType == 1 && m[j] != (byte)0xFF) {
                throw new AlgorithmException("Invalid padding");
            }
        }
        if (blockType == 1 && (m[1] != (byte)0xFF || j < 9)) {
            throw new AlgorithmException("Invalid padding");
        }
        // Steps past the separator; if none was found, or nothing follows it, j reaches the length
        // and the call throws.
        j++;
        if (j >= m.length) {
            throw new AlgorithmException("Decryption fail");
        }
        byte[] result = new byte[m.length - j];
        System.arraycopy(m, j, result, 0, result.length);
        return result;
   }
   
   /**
    * CRT exponentiation: m1 = a^dP mod p and m2 = a^dQ mod q, then h = qInv(m1 - m2) mod p and the
    * result is m2 + h*q. Adding p before subtracting keeps the difference positive because m2 < q
    * < p.
    */
   protected final BigInteger privateOperation(BigInteger a) {
       
       BigInteger m1 = a.modPow(this.bnExponent1, bnPrime1);
       BigInteger m2 = a.modPow(this.bnExponent2, bnPrime2); 
   
       BigInteger h = m1.add(this.bnPrime1);
       h = h.subtract(m2);
       h = h.multiply(this.bnCoefficient);
       h = h.mod(this.bnPrime1);
       h = h.multiply(this.bnPrime2);
       h = h.add(m2);
       return h;
   }
}
