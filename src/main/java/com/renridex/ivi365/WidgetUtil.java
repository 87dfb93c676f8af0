/*
 * Turns text into a SHA-256 hex digest through a single static helper.
 */
package com.renridex.ivi365;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WidgetUtil {

    /**
     * SHA-256 of the text's UTF-8 bytes, as lower-case hex.
     */
    public static String generateSHA256Hash(String text) {
        try {
            // A null text throws NullPointerException at getBytes.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x prints each signed byte as two hex digits, for example -1 as ff and 10 as
                // 0a, so the result always has 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }
}
