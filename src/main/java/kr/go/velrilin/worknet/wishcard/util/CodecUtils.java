/*
 * Static helpers for encoding: uppercase hexadecimal, URL-safe Base64 without padding, UTF-8
 * conversion with empty-input defaults, a Gson instance that writes nulls, a
 * timestamp-plus-counter id, and lenient int parsing. Invalid input yields an empty array or null
 * instead of an exception, except in the hex helpers when given a null argument.
 */
package kr.go.velrilin.worknet.wishcard.util;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import kr.go.velrilin.worknet.util.Logger;

public class CodecUtils {
    /**
     * The bytes are in ascending ASCII order, so fromHex can use binarySearch, and the index found
     * equals the digit's value. Only uppercase letters are accepted.
     */
    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();
    public static final byte[] EMPTY_BYTES = new byte[0];
    private static final AtomicLong idCounter = new AtomicLong(0L);
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String toHex(byte[] value) {
        // Each byte becomes two characters. For example, byte -1 masks to 255 and gives "FF", and
        // 0x1F gives "1F".
        byte[] hex = new byte[value.length * 2];
        int index = 0;
        for (byte b : value) {
            int v = b & 0xFF;
            hex[index++] = HEX_DIGITS[v >>> 4];
            hex[index++] = HEX_DIGITS[v & 0xF];
        }
        return new String(hex);
    }

    public static byte[] fromHex(String hex) {
        byte[] bytes = hex.getBytes();
        int byteLength = bytes.length;
        // Empty input, odd-length input and invalid digits all return the same empty array, so
        // callers cannot tell them apart.
        if (byteLength == 0 || byteLength % 2 != 0) {
            return EMPTY_BYTES;
        }
        byte[] value = new byte[byteLength >> 1];
        int index = 0;
        for (int i = 0, size = value.length; i < size; i++) {
            // For "1F", high = 1 and low = 15, which gives 0x1F. A lowercase "f" is not found, so
            // the whole result is empty.
            int high = Arrays.binarySearch(HEX_DIGITS, bytes[index++]);
            if (high < 0) {
                return EMPTY_BYTES;
            }
            int low = Arrays.binarySearch(HEX_DIGITS, bytes[index++]);
            if (low < 0) {
                return EMPTY_BYTES;
            }
            value[i] = (byte)((high << 4) | low);
        }
        return value;
    }

    public static String toBase64(byte[] bytes) {
        // The URL-safe alphabet with no padding and no line breaks; fromBase64 uses the same
        // flags, so the two round-trip.
        return new String(Base64.encode(bytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
    }

    public static byte[] fromBase64(String base64) {
        try {
            return Base64.decode(base64.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        } catch (IllegalArgumentException e) {
            // A decoding failure is logged, including the input, and the method returns null
            // instead of throwing.
            Logger.debug("ApiUtils", "dec");
            Logger.debug("ApiUtils", base64);
        }
        return null;
    }

    public static String bytesToString(byte[] bytes) {
        // Null and empty arrays both give an empty string.
        return bytes == null || bytes.length == 0 ? "" : new String(bytes, UTF_8);
    }

    public static byte[] stringToBytes(String value) {
        return TextUtils.isEmpty(value) ? EMPTY_BYTES : value.getBytes(UTF_8);
    }

    public static Gson newGson() {
        return new GsonBuilder().serializeNulls().create();
    }
    /**
     * 일시와 증가하는 카운터를 조합해 고유값을 생성한다.
     */
    public static String newId() {
        // The counter starts at 0, so the first id ends in 1. AtomicLong gives concurrent callers
        // distinct counter values within one process.
        return DateUtil.formatTimestamp() + idCounter.incrementAndGet();
    }

    /**
     * Returns null for empty text, non-numeric text, text with spaces such as " 12", and values
     * outside the int range such as "2147483648".
     */
    public static Integer parseIntOrNull(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
