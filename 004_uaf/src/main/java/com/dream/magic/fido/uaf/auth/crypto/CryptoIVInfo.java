/*
 * Builds a 16-byte IV by interleaving two embedded byte tables, taking each byte position from one
 * table or the other by its parity.
 */
package com.dream.magic.fido.uaf.auth.crypto;

public class CryptoIVInfo {

    private int ivLength = 16;

    public byte[] getIVValue(){

        // Even positions take the first 16 bytes of this table, so its extra trailing bytes are
        // never used.
        byte[] directionValue1 = {31,0,0,3,27,2,9,10,12,0,26,0,2,1,14,2,18,0,12,0,17,0,26};
        byte[] evenByte = new byte[ivLength];
        System.arraycopy(directionValue1,0,evenByte,0,ivLength);

        byte[] directionValue2 = {10,1,10,26,10,17,10,10, 10,3,10,29,10,2,10,7, 10,29,10,31,10,17,10,10};
        byte[] oddByte = new byte[ivLength];
        // Odd positions come from the second table starting at offset 4, so its first four bytes
        // are skipped.
        System.arraycopy(directionValue2,4,oddByte,0,ivLength);

        // 짝수 위치는 evenByte, 홀수 위치는 oddByte에서 가져온다
        byte[] ivBytes = new byte[16];
        for(int i = 0; i< ivBytes.length;i++){

            if(i%2 == 0){
                ivBytes[i] = evenByte[i];
            }else{
                ivBytes[i] = oddByte[i];
            }

        }
        return ivBytes;
    }
}
