/*
 * Encrypts and decrypts raw byte arrays with Triple DES in ECB mode without padding, using a key
 * supplied by the caller. Both methods handle every checked failure by printing the stack trace
 * and returning a one-byte array holding zero, so callers see a result of length 1 rather than an
 * exception.
 */
package com.branebex.entrix.remote;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

    /**
     * With NoPadding, theData must be a multiple of 8 bytes long: a 16-byte input gives 16 bytes
     * out, while a 10-byte input fails in doFinal and yields the one-byte result.
     */
    public static byte[] encrypt(byte[] theData, byte[] theCryptoKey) {
        Cipher c = null;
        try {
            c = Cipher.getInstance("DESede/ECB/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new byte[1];
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return new byte[1];
        }
        // A key length the provider rejects surfaces at init as InvalidKeyException.
        SecretKeySpec k = new SecretKeySpec(theCryptoKey, "DESede");
        try {
            c.init(Cipher.ENCRYPT_MODE, k);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return new byte[1];
        }
        try {
            return c.doFinal(theData);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return new byte[1];
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return new byte[1];
        }
    }

    /**
     * Mirror of encrypt with the same length rule; output length equals input length.
     */
    public static byte[] decrypt(byte[] theData, byte[] theCryptoKey){
        Cipher c=null;
        try {
            c = Cipher.getInstance("DESede/ECB/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new byte[1];
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return new byte[1];
        }
        SecretKeySpec k = new SecretKeySpec(theCryptoKey, "DESede");
        try {
            c.init(Cipher.DECRYPT_MODE, k);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return new byte[1];
        }
        try {
            return c.doFinal(theData);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return new byte[1];
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return new byte[1];
        }
    }

}
