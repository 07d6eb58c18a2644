/*
 * Encrypts a UTF-8 string with AES in CBC mode with PKCS5 padding and returns the ciphertext
 * bytes.
 */
package com.telsarix;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric ciphers.
 */
public class Crypto {
    /**
     * AES/CBC/PKCS5Padding with the given 16-byte key and IV.
     */
    public static class Aes {
        public static byte[] encrypt(String plain, byte[] key, byte[] iv) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // Padding always adds 1 to 16 bytes, so a 5-byte string gives 16 bytes and a 16-byte
            // string gives 32.
            return cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        }
    }
}
