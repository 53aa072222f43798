/*
 * Encodes text as UTF-8 and hashes those bytes with MD5. A missing MD5 provider becomes an
 * unchecked IllegalStateException.
 */
package com.dh.bluelock.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，结果为 32 位 16 进制。
 */
public final class Digest {

    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String digest(byte[] data) {
        try {
            String hex = "";
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Uppercase and zero-padded; for example, byte 0x0a gives "0A".
                hex += String.format("%02X", b & 0xff);
            }
            return hex;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
