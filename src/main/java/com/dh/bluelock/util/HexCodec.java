package com.dh.bluelock.util;

/**
 * 短摘要：MD5 的前 7 位 16 进制，能放进 int。
 */
public final class HexCodec {

    public static String digest(String text) {
        return Digest.digest(Digest.encode(text)).substring(0, 7);
    }
}
