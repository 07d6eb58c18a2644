/*
 * Computes a file's MD5 or SHA-256 digest as lowercase hex by streaming the file through
 * MessageDigest; both public methods share one helper and differ only in the algorithm name.
 */
package com.telsarix.enginesdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
	public static String getFileMD5(String filepath) throws IOException, NoSuchAlgorithmException {
		return getFileDigest(filepath, "MD5");
	}

	public static String getFileSHA256(String filepath) throws IOException, NoSuchAlgorithmException {
		return getFileDigest(filepath, "SHA-256");
	}

	private static String getFileDigest(String filepath, String algorithmName) throws IOException, NoSuchAlgorithmException {
        FileInputStream fis = null;

        try {
            File file = new File(filepath);
            MessageDigest messageDigest = MessageDigest.getInstance(algorithmName);
            byte[] buffer = new byte[1024];
            int current;
            StringBuilder sb = new StringBuilder();

            // A missing file gives null rather than an exception; a path that exists but cannot be
            // opened still throws from FileInputStream.
            if (!file.exists()) {
                return null;
            }

            fis = new FileInputStream(file);
            while (true) {
                current = fis.read(buffer);
                if (current == -1) {
                    break;
                }

                messageDigest.update(buffer, 0, current);
            }

            byte[] digestBytes = messageDigest.digest();
            for (byte current_byte : digestBytes) {
                // Each byte becomes exactly two hex digits, negative bytes included: -1 becomes
                // "ff", so MD5 yields 32 characters and SHA-256 yields 64.
                sb.append(String.format("%02x", current_byte));
            }

            return sb.toString();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }
}
