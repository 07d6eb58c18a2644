/*
 * Computes the 32-byte SHA-256 digest of a byte array, getting a fresh MessageDigest on each call.
 */
package com.telsarix.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests (32 bytes).
 */
public class Digests {
    public static byte[] digest(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
