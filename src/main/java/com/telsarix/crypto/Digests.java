/*
 * Computes SHA-1 digests of strings or byte arrays, each returned as a 20-byte array.
 */
package com.telsarix.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests (20 bytes).
 */
public class Digests {
    public static byte[] digest(String data) throws NoSuchAlgorithmException {
        // The string is hashed as its UTF-8 bytes through the byte-array overload.
        return digest(data.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] digest(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }
}
