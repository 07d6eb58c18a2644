package com.telsarix.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest used to compare values for equality (SHA-256).
 */
public class Digests {
    public static byte[] digest(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
