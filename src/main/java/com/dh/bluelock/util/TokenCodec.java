/*
 * Turns space-separated hex strings received from a device into lists of fixed-width substrings,
 * and builds outgoing hex frames and short decimal codes. The list parsers strip spaces, skip the
 * first twelve hex digits and append slices at fixed offsets to the caller's list, which they also
 * return. Frame builders join hex fields into a body, put a one-byte length in front equal to the
 * body's byte count plus one, and add a one-byte XOR checksum from checksumHex computed over
 * length and body. Code builders hash seed, device and date fields, pack nibbles of the first hash
 * byte together with date and slot bits into an int, sometimes rotate it, and return its decimal
 * form. Several builders read the device clock through Calendar, so their output changes with the
 * current time.
 */
package com.dh.bluelock.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 设备通信令牌编解码器。
 * <p>
 * 该类负责根据设备下发的 16 进制数据解析状态字段，同时输出开锁/控锁所需的 Token。
 * </p>
 */
public final class TokenCodec {


    // ---------------------------------------------------------------------
    // 字段区
    // ---------------------------------------------------------------------
    private static String longPattern = "";
    /**
     * Shared formatter that decodeTimestamp uses to render each timed entry's date; being public,
     * static and not final, any reassignment by other code changes every later decode.
     */
    public static SimpleDateFormat longFormat = new SimpleDateFormat(longPattern, Locale.CHINA);
    private static String shortPattern = "";
    public static SimpleDateFormat shortFormat = new SimpleDateFormat(shortPattern, Locale.CHINA);

    /**
     * Read only by readCachedInt.
     */
    private static final Map lookupCache = new SoftCache();
    public static final byte[] emptyBytes = new byte[]{};
    static final Map defaultCache = new WeakCache();

    public static String cipherMode() {
        return "ECB";
    }

    public static String cipherName() {
        return "AES";
    }

    public static String emptyString() {
        return "";
    }

    /**
     * Every parser calls this first, so all offsets below count hex digits of the packed string:
     * "0A 1B 2C" becomes "0A1B2C" and the byte 2C sits at characters 4-5.
     */
    private static String stripSpaces(String raw) {
        return raw.replace(" ", "");
    }

    // tail 恰为 8 个字符时才在帧中带上 seed
    private static String selectKey(String seed, String tail) {
        // The check counts characters, so only a tail of four bytes keeps the seed: type
        // "01020304" returns seed unchanged, while "0102" returns an empty key and the frame body
        // begins with the type itself.
        if (tail.length() != 8) {
            return "";
        }
        return seed;
    }

    /**
     * Reads the third byte, characters 4-5 after removing spaces, as an unsigned number: "A1 B2 0C
     * D4" gives "0C", which is 12. Inputs shorter than eight digits produce an empty slice, and
     * Integer.parseInt then throws NumberFormatException.
     */
    public static int extractHexField(String rawResponse) {
        String cleaned = rawResponse.replace(" ", "");
        String slice = cleaned.length() >= 8 ? cleaned.substring(4, 6) : "";
        return parseHexInt(slice);
    }

    /**
     * Returns the first two bytes as four hex digits under the same eight-digit minimum as
     * extractHexField, and an empty string below it instead of throwing.
     */
    public static String extractPrefix(String rawResponse) {
        String cleaned = rawResponse.replace(" ", "");
        return cleaned.length() >= 8 ? cleaned.substring(0, 4) : "";
    }

    // ---------------------------------------------------------------------
    // 通知解析区
    // ---------------------------------------------------------------------

    public static List parseItemSegments(List out, String rawNotification) {
        // The first twelve hex digits are skipped; appended in order are the four-byte field at
        // 12-19, single bytes at 20-21, 22-23 and 24-25, the raw count byte, then that many
        // one-byte entries. With count "03" the entries come from 28-29, 30-31 and 32-33, leaving
        // eight strings appended. A count larger than the data present makes substring throw
        // StringIndexOutOfBoundsException partway, after some items were already added to out.
        String clean = stripSpaces(rawNotification);

        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 24));
        out.add(clean.substring(24, 26));

        String countSlice = clean.substring(26, 28);
        int entryCount = parseHexInt(countSlice);
        out.add(countSlice);

        int pointer = 28;
        for (int i = 0; i < entryCount; i++) {
            out.add(clean.substring(pointer, pointer + 2));
            pointer += 2;
        }

        return out;
    }

    /**
     * Appends the four-byte field at characters 12-19 and the byte at 20-21; the cleaned string
     * must hold at least 22 digits or substring throws. The other parse methods with only these
     * two slices follow the same layout.
     */
    public static List parseHeaderA(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    public static List parseHeaderB(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    /**
     * After four header fields of 8, 2, 4 and 4 digits, the rest is read as records of 28 digits:
     * a byte, an eight-byte field, a byte and a packed timestamp that decodeTimestamp turns into
     * formatted text. Each record therefore adds four items.
     */
    public static List parseTimedEntries(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);

        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 26));
        out.add(clean.substring(26, 30));

        // Integer division drops an incomplete trailing record: a cleaned length of 86 gives (86 -
        // 30) / 28 = 2 records, and 90 still gives 2, so the last four digits are ignored.
        int loopLimit = (clean.length() - 30) / 28;
        int pointer = 30;
        for (int idx = 0; idx < loopLimit; idx++) {
            out.add(clean.substring(pointer, pointer + 2));
            pointer += 2;

            out.add(clean.substring(pointer, pointer + 16));
            pointer += 16;

            out.add(clean.substring(pointer, pointer + 2));
            pointer += 2;

            String raw = clean.substring(pointer, pointer + 8);
            pointer += 8;
            out.add(decodeTimestamp(raw));
        }

        return out;
    }

    public static List parseHeaderC(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    /**
     * Characters 22-23 hold a payload length in bytes and the payload starts at 24, so a length of
     * 05 selects characters 24-33.
     */
    public static List parseNamedSegment(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);

        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));

        String lenSlice = clean.substring(22, 24);
        out.add(lenSlice);

        // Any failure while parsing the length, slicing past the end or converting the bytes to
        // text is swallowed, so the list then has three items instead of four and callers must
        // check its size.
        try {
            int byteLen = parseHexInt(lenSlice);
            String payload = clean.substring(24, 24 + byteLen * 2);
            out.add(new String(hexToBytes(payload), emptyString()));
        } catch (Exception ignored) {
        }

        return out;
    }

    public static List parseHeaderD(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    /**
     * Appends the four-byte field and six single bytes from characters 20 to 31, seven items in
     * all; the cleaned input needs at least 32 digits.
     */
    public static List parseFlagSegments(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);

        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 24));
        out.add(clean.substring(24, 26));
        out.add(clean.substring(26, 28));
        out.add(clean.substring(28, 30));
        out.add(clean.substring(30, 32));

        return out;
    }

    /**
     * Only the field at characters 12-19 is added, yet the slice that follows still needs the
     * cleaned input to reach 22 digits or it throws.
     */
    public static List parseShortHeader(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        clean.substring(20, 22);
        return out;
    }

    public static List parseHeaderE(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    public static List parseHeaderF(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    /**
     * Same pattern as parseFlagSegments with one more byte at 32-33, giving eight items and
     * needing 34 digits.
     */
    public static List parseEightFields(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);

        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 24));
        out.add(clean.substring(24, 26));
        out.add(clean.substring(26, 28));
        out.add(clean.substring(28, 30));
        out.add(clean.substring(30, 32));
        out.add(clean.substring(32, 34));

        return out;
    }

    /**
     * Fields of 8, 2, 4, 4, 2 and 4 digits are always appended; the byte at 36-37 is added only
     * when at least four digits lie beyond position 36, that is a cleaned length of 40 or more. A
     * 38-digit input yields six items, a 40-digit input seven.
     */
    public static List parseFiveFields(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);

        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 26));
        out.add(clean.substring(26, 30));
        out.add(clean.substring(30, 32));
        out.add(clean.substring(32, 36));
        if (36 <= clean.length() - 4) {
            out.add(clean.substring(36, 38));
        }

        return out;
    }

    public static List parseHeaderG(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    public static List parseHeaderH(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    /**
     * Like the two-slice header parsers but also appends the byte at 22-23, so the cleaned input
     * must hold 24 digits.
     */
    public static List parseHeaderI(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 24));
        return out;
    }

    public static List parseHeaderJ(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    public static List parseHeaderK(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 24));
        return out;
    }

    public static List parseHeaderL(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 24));
        return out;
    }

    public static List parseHeaderM(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 24));
        return out;
    }

    public static List parseHeaderN(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    public static List parseHeaderO(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    /**
     * Appends the four-byte field, the byte at 20-21, one combined string built from six bytes,
     * and the byte at 34-35; the input needs 36 digits.
     */
    public static List parseCompositeField(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);

        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));

        // Decimal parts are not zero padded, so the combined width varies: bytes 0A, 0B, 09, 1F,
        // 17, 05 give "0A0B" + "9" + "31" + "23" + "5" = "0A0B931235", and the decimal parts
        // cannot be split back by position alone.
        String first = clean.substring(22, 24);
        String second = clean.substring(24, 26);
        String third = clean.substring(26, 28);
        String fourth = clean.substring(28, 30);
        String fifth = clean.substring(30, 32);
        String sixth = clean.substring(32, 34);
        // 前两段保留 16 进制原文，后四段转为十进制后拼接
        out.add("" + first + "" + second + "" + parseHexInt(third) + "" + parseHexInt(fourth) + ""
                + parseHexInt(fifth) + "" + parseHexInt(sixth));
        out.add(clean.substring(34, 36));

        return out;
    }

    public static List parseHeaderQ(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    public static List parseHeaderR(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    public static List parseHeaderS(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    public static List parseHeaderT(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    public static List parseHeaderU(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    /**
     * Nine fields with widths 8, 2, 4, 4 and five of 8 digits; the cleaned input must be at least
     * 70 digits long.
     */
    public static List parseNineFields(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);

        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 26));
        out.add(clean.substring(26, 30));
        out.add(clean.substring(30, 38));
        out.add(clean.substring(38, 46));
        out.add(clean.substring(46, 54));
        out.add(clean.substring(54, 62));
        out.add(clean.substring(62, 70));

        return out;
    }

    /**
     * Six fields of 8, 2, 2, 2, 8 and 2 digits, needing 36 digits.
     */
    public static List parseSixFields(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);

        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 24));
        out.add(clean.substring(24, 26));
        out.add(clean.substring(26, 34));
        out.add(clean.substring(34, 36));

        return out;
    }

    public static List parseHeaderW(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    public static List parseHeaderX(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    public static List parseHeaderZ(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    /**
     * Always appends fields of 8, 2, 4 and 2 digits; the bytes at 28-29 and 30-31 are added only
     * when the cleaned length reaches 34, which leaves two digits beyond them. A length of 32
     * therefore yields four items even though both bytes are present.
     */
    public static List parseOptionalPair(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);

        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        out.add(clean.substring(22, 26));
        out.add(clean.substring(26, 28));

        if (clean.length() >= 34) {
            out.add(clean.substring(28, 30));
            out.add(clean.substring(30, 32));
        }

        return out;
    }

    /**
     * The list always ends with three items: when the cleaned length is 24 or less an empty string
     * takes the third place, so even a 24-digit input whose byte at 22-23 exists gets the
     * placeholder.
     */
    public static List parseOptionalTail(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        if (24 >= clean.length()) {
            out.add(emptyString());
            return out;
        }

        out.add(clean.substring(22, 24));
        return out;
    }

    public static List parseHeaderA2(List out, String rawNotification) {
        String clean = stripSpaces(rawNotification);
        out.add(clean.substring(12, 20));
        out.add(clean.substring(20, 22));
        return out;
    }

    // ---------------------------------------------------------------------
    // 指令构建区
    // ---------------------------------------------------------------------

    public static String buildTimeSlotCode(int seedA, int seedB, Date startTime, Date weekStart, Date weekEnd) {
        // Produces a six-digit decimal code from two seeds, a start date and two times of day.
        // Seeds and date are hashed; the times become half-hour slot numbers whose bits are
        // interleaved with the two nibbles of the first digest byte.
        Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);

        int yearDigits = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Seeds take two bytes and one byte, and the date is the year since 2000, month and day as
        // one byte each; a seedA above 0xFFFF keeps only its low four hex digits.
        String joined = "" + toPaddedHex(seedA, 4)
                + toPaddedHex(seedB, 2)
                + toPaddedHex(yearDigits, 2)
                + toPaddedHex(month, 2)
                + toPaddedHex(day, 2);

        String digest = Digest.digest(Digest.encode(joined));
        // A 32-digit digest is cut to its first 16 digits; only its first byte is used below.
        String trimmed = digest.length() == 32 ? digest.substring(0, 16) : digest;
        byte head = hexToBytes(trimmed)[0];

        cal.setTime(weekStart);
        // Minutes since midnight divided by 30: 08:45 is 525 minutes, slot 17. The largest
        // reachable slot is 47 at 23:59, so the six-bit mask never changes it.
        int startSlot = (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) / 30;
        startSlot &= 0x3f;

        cal.setTime(weekEnd);
        int endSlot = (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) / 30;
        endSlot &= 0x3f;

        // Bits 16-19 hold startSlot >> 2, bits 12-15 the digest byte's low nibble, bits 8-11
        // endSlot's low nibble, bits 4-7 the digest byte's high nibble, and bits 0-3 combine
        // startSlot's two low bits with endSlot's bits 4-5. startSlot >> 2 is at most 11, so the
        // value stays below 786432 and fits in six decimal digits.
        int packed = ((head & 0xf0) >> 4 & 0x0f) << 4
                | (((startSlot & 0xfc) >> 2 & 0x0f) << 16 | (head & 0x0f) << 12 | (endSlot & 0x0f) << 8)
                | ((endSlot & 0x30) >> 4 | (startSlot & 3) << 2) & 0x0f;

        String code = String.valueOf(packed);
        while (code.length() < 6) {
            code = "" + code;
        }
        return (code.length() > 6) ? "" : code;
    }

    /**
     * The rssi text is hashed and, when the digest has 32 digits, its second half becomes the
     * signature; the packed current time follows it, and the length byte and checksum are added
     * around that body.
     */
    public static String buildModeToken(String rssi, int mode) {
        String variant = 2 == mode ? "" : "";
        String hash = Digest.digest(Digest.encode(rssi));
        String signature = hash.length() == 32 ? hash.substring(16, 32) : hash;

        String head = variant + "" + signature + currentTimeToken();
        int length = head.length() / 2 + 1;
        String hex = toPaddedHex(length, 2);

        String checksum = checksumHex(hex + head);
        return "" + hex + head + checksum;
    }

    /**
     * Body is the optional seed from selectKey followed by type. With type "0102" the key is
     * dropped, the body is two bytes, the length byte is 03 and the checksum is 03 ^ 01 ^ 02 = 00,
     * giving "03010200".
     */
    public static String buildToken(String mac, String type) {
        String keyA = selectKey(mac, type);
        String head = "" + keyA + type;

        // Integer division floors, so callers must supply bodies with an even number of hex digits
        // for the length byte to match the bytes sent.
        int length = head.length() / 2 + 1;
        String hex = toPaddedHex(length, 2);
        head = "" + hex + head;

        // The checksum covers the length byte as well as the body, because head already has the
        // length in front.
        String checksum = checksumHex(head);
        return "" + head + checksum;
    }

    /**
     * Like buildToken with a trailing one-byte sequence; toPaddedHex keeps only the low two
     * digits, so 300 (0x12C) is sent as 2C.
     */
    public static String buildTokenWithIndex(String mac, String type, int sequence) {
        String keyA = selectKey(mac, type);
        String head = "" + keyA + type + toPaddedHex(sequence, 2);

        int length = head.length() / 2 + 1;
        String hex = toPaddedHex(length, 2);
        head = "" + hex + head;

        String checksum = checksumHex(head);
        return "" + head + checksum;
    }

    /**
     * mac goes into the body as given, without selectKey; index takes one byte and payload two, so
     * payload 0x1ABCD is sent as ABCD.
     */
    public static String buildTokenWithPair(String mac, String type, int index, int payload) {
        String head = "" + mac + type + toPaddedHex(index, 2) + toPaddedHex(payload, 4);

        int length = head.length() / 2 + 1;
        String hex = toPaddedHex(length, 2);
        head = "" + hex + head;

        String checksum = checksumHex(head);
        return "" + head + checksum;
    }

    /**
     * Appends yearRaw, monthRaw and hourRaw as two-byte fields and dayRaw as one byte, each
     * truncated to its width by toPaddedHex.
     */
    public static String buildTokenWithDate4(String mac,
                                             String type,
                                             int yearRaw,
                                             int monthRaw,
                                             int dayRaw,
                                             int hourRaw) {
        String keyA = selectKey(mac, type);

        String head = "" + keyA + type
                + toPaddedHex(yearRaw, 4)
                + toPaddedHex(monthRaw, 4)
                + toPaddedHex(dayRaw, 2)
                + toPaddedHex(hourRaw, 4);

        int length = head.length() / 2 + 1;
        String hex = toPaddedHex(length, 2);
        head = "" + hex + head;

        String checksum = checksumHex(head);
        return "" + head + checksum;
    }

    /**
     * Same field widths as buildTokenWithDate4 with midYear in hourRaw's place, plus a trailing
     * one-byte weekday.
     */
    public static String buildTokenWithDate5(String mac,
                                             String type,
                                             int yearRaw,
                                             int monthRaw,
                                             int dayRaw,
                                             int midYear,
                                             int weekday) {
        String keyA = selectKey(mac, type);

        String head = "" + keyA + type
                + toPaddedHex(yearRaw, 4)
                + toPaddedHex(monthRaw, 4)
                + toPaddedHex(dayRaw, 2)
                + toPaddedHex(midYear, 4)
                + toPaddedHex(weekday, 2);

        int length = head.length() / 2 + 1;
        String size = toPaddedHex(length, 2);
        head = "" + size + head;

        String checksum = checksumHex(head);
        return "" + head + checksum;
    }

    /**
     * Each date and time part takes one byte. A yearRaw above 2000 loses 2000, so 2000 + n is sent
     * as n, and seconds are reduced modulo 60, so 75 is sent as 0F.
     */
    public static String buildTokenWithDateTime(String mac,
                                                String type,
                                                int yearRaw,
                                                int monthRaw,
                                                int dayRaw,
                                                int hourRaw,
                                                int minuteRaw,
                                                int secondRaw) {
        int year = yearRaw > 2000 ? yearRaw - 2000 : yearRaw;
        int second = secondRaw % 60;

        String head = "" + selectKey(mac, type) + type +
                toPaddedHex(year, 2) +
                toPaddedHex(monthRaw, 2) +
                toPaddedHex(dayRaw, 2) +
                toPaddedHex(hourRaw, 2) +
                toPaddedHex(minuteRaw, 2) +
                toPaddedHex(second, 2);

        String length = toPaddedHex(head.length() / 2 + 1, 2);
        String checksum = checksumHex(length + head);

        return "" + length + head + checksum;
    }

    /**
     * label sits between type and the numeric fields as raw hex digits, so it needs an even length
     * for the length byte to be right; index then takes two bytes and slot one.
     */
    public static String buildTokenWithText(String mac,
                                            String type,
                                            int index,
                                            int slot,
                                            String label) {
        String head = "" + selectKey(mac, type) + type + label +
                toPaddedHex(index, 4) +
                toPaddedHex(slot, 2);

        String length = toPaddedHex(head.length() / 2 + 1, 2);
        String checksum = checksumHex(length + head);
        return "" + length + head + checksum;
    }

    /**
     * With toggleA = -1 and toggleB = 5 only "05" is added; with 1 and 2 the tail is "0102". The
     * toggles come after label, index and slot, in that order.
     */
    public static String buildTokenWithOptional(String mac,
                                                String type,
                                                int index,
                                                int slot,
                                                String label,
                                                int toggleA,
                                                int toggleB) {
        String keyA = selectKey(mac, type);
        // 取值为 -1 的开关不写入帧
        String extra = "";

        if (-1 != toggleA) {
            extra = toPaddedHex(toggleA, 2);
        }

        if (-1 != toggleB) {
            extra += toPaddedHex(toggleB, 2);
        }

        String head = "" + keyA + type + label +
                toPaddedHex(index, 4) +
                toPaddedHex(slot, 2) +
                extra;

        String length = toPaddedHex(head.length() / 2 + 1, 2);
        String checksum = checksumHex(length + head);

        return "" + length + head + checksum;
    }

    /**
     * Builds a frame of key, type, one-byte seq and pin; the branch that follows may replace it
     * with the result of buildTokenWithDates.
     */
    public static String buildTokenWithSuffix(String mac,
                                              String type,
                                              int seq,
                                              String pin) {
        String keyA = selectKey(mac, type);

        String head = "" + keyA + type +
                toPaddedHex(seq, 2) +
                pin;

        String length = toPaddedHex(head.length() / 2 + 1, 2);
        String checksum = checksumHex(length + head);

        String token = "" + length + head + checksum;

        if ("".equals("")) {
            // The replacement passes keyA in the mac position, seq as weekday, pin as start,
            // FFFFFFFF as end, no today date and the current time as target, so its body carries
            // one packed timestamp.
            token = buildTokenWithDates(keyA, type, seq, pin, "FFFFFFFF", null, new Date());
        }
        return token;
    }

    /**
     * The end of the given day is packed with packDateBits at 23:59:59 and placed after weekday,
     * start and end, which go in as raw hex text.
     */
    public static String buildTokenWithRange(String mac,
                                             String type,
                                             int weekday,
                                             String start,
                                             String end,
                                             int year,
                                             int month,
                                             int day) {
        // packDateBits subtracts 2000 only from years above 2000, so passing the already shortened
        // year leaves it unchanged.
        int shortYear = year > 2000 ? year - 2000 : year;
        String tail = packDateBits(shortYear, month, day, 23, 59, 59);

        String head = "" + selectKey(mac, type) + type +
                toPaddedHex(weekday, 2) +
                start +
                end +
                tail;

        String length = toPaddedHex(head.length() / 2 + 1, 2);
        String checksum = checksumHex(length + head);
        return "" + length + head + checksum;
    }

    /**
     * Body is key, type, weekday byte, raw start and end, then target's packed time followed by
     * today's; a null Date contributes nothing, so the frame is four bytes shorter for each one
     * left out.
     */
    public static String buildTokenWithDates(String mac,
                                             String type,
                                             int weekday,
                                             String start,
                                             String end,
                                             Date today,
                                             Date target) {
        String startTail;
        if (target != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(target);
            startTail = packDateBits(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        } else {
            startTail = "";
        }

        String endTail = "";
        if (today != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(today);
            endTail = packDateBits(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        }

        String head = "" + selectKey(mac, type) + type +
                toPaddedHex(weekday, 2) +
                start +
                end +
                startTail +
                endTail;

        String length = toPaddedHex(head.length() / 2 + 1, 2);
        String checksum = checksumHex(length + head);
        return "" + length + head + checksum;
    }

    /**
     * For each label, the label text is followed by the packed time of the Date at the same index
     * in values; when limits is non-null and non-empty, a second run packs limits in the same
     * order after all label entries. Both lists are indexed up to labels.size(), so they must be
     * at least as long and hold Dates, or get and the cast throw.
     */
    public static String buildTokenWithLists(String mac,
                                             String type,
                                             int weekday,
                                             List labels,
                                             List limits,
                                             List values) {
        String head = "";
        int total = labels.size();

        for (int i = 0; i < total; i++) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) values.get(i));
            String tail = packDateBits(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            head = head + (String) labels.get(i) + tail;
        }

        String midTail = "";

        if (limits != null && !limits.isEmpty()) {
            midTail = "";
            for (int i = 0; i < total; i++) {
                Calendar cal = Calendar.getInstance();
                cal.setTime((Date) limits.get(i));
                String midPart = packDateBits(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                midTail = midTail + midPart;
            }
        }

        // mac is used as given, then weekday and the entry count take one byte each; more than 255
        // labels would be written with only the low two hex digits of the count.
        head = "" + mac + type +
                toPaddedHex(weekday, 2) +
                toPaddedHex(total, 2) +
                head +
                midTail;

        String length = toPaddedHex(head.length() / 2 + 1, 2);
        String checksum = checksumHex(length + head);

        return "" + length + head + checksum;
    }

    /**
     * Body is key, type and suffix with no further encoding.
     */
    public static String buildTokenWithString(String mac,
                                              String type,
                                              String suffix) {
        String head = "" + selectKey(mac, type) + type + suffix;
        String length = toPaddedHex(head.length() / 2 + 1, 2);
        String checksum = checksumHex(length + head);
        return "" + length + head + checksum;
    }

    /**
     * payload is converted to bytes with the platform default charset and written as hex, preceded
     * by its own byte count with no extra one; timestamp is a two-byte field and prefix raw text.
     * Payload "AB" in ASCII becomes 4142 with count 02.
     */
    public static String buildTokenWithBytes(String mac,
                                             String type,
                                             String prefix,
                                             int timestamp,
                                             String payload) {
        String keyA = selectKey(mac, type);

        String payloadHex = bytesToHex(payload.getBytes());
        String length = toPaddedHex(payloadHex.length() / 2, 2);

        String head = "" + keyA + type +
                toPaddedHex(timestamp, 4) +
                prefix +
                "" +
                length +
                payloadHex;

        String total = toPaddedHex(head.length() / 2 + 1, 2);
        String checksum = checksumHex(total + head);
        return "" + total + head + checksum;
    }

    /**
     * Returns a six-digit code from the target's hour, its ten-minute block and a duration in
     * quarter hours, mixed with a digest of the mac tail, the start of type and the date.
     */
    public static String buildDateToken(String mac,
                                        String type,
                                        Date target,
                                        int extraMinutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(target);

        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // slot is the ten-minute block within the hour, 0 to 5, and option rounds extraMinutes to
        // the nearest quarter hour: 50 minutes gives (50 + 7.5) / 15 = 3.83, truncated to 3.
        int slot = minute / 10;
        int option = (int) ((extraMinutes + 7.5) / 15.0);
        // 时长不超过当天剩余的时间
        int span = (int) ((1440 - (hour * 60 + minute) + 45.0) / 15.0);
        if (option <= span) {
            span = option;
        }

        // mac loses its first four characters and type keeps only its first four, so both must be
        // at least four characters long.
        String joined = mac.substring(4, mac.length()) +
                type.substring(0, 4) +
                toPaddedHex(year, 2) +
                toPaddedHex(month, 2) +
                toPaddedHex(day, 2) +
                toPaddedHex(hour, 2);
        String digest = Digest.digest(Digest.encode(joined));
        String trimmed = digest.length() == 32 ? digest.substring(0, 16) : digest;

        // Hour bits 2-4 go to bits 16-19, the digest byte's low nibble to 12-15, slot bit 0 and
        // span bits 4-6 to 8-11, span's low nibble to 4-7, and hour bits 0-1 with slot bits 1-2 to
        // 0-3. Hour is at most 23, so bits 16-19 hold at most 5 and the value stays six digits
        // long.
        int slotHour = (hour & 31) >> 2;
        int slotMin = (hour & 3) << 2 | (slot & 7) >> 1;
        int tokenPart = (slot & 1) << 3 | (span & 127) >> 4;
        int spanPart = span & 15;

        String code = String.valueOf(spanPart << 4
                | ((hexToBytes(trimmed)[0] & 15) << 12 | slotHour << 16 | tokenPart << 8) | slotMin);
        while (code.length() < 6) {
            code = "" + code;
        }
        return (code.length() > 6) ? "" : code;
    }

    /**
     * Returns a seven-digit code; the year counts from 2016 here and hourSlot takes the hour's
     * place in the hashed text.
     */
    public static String buildDateTokenA(String mac,
                                         String type,
                                         Date target,
                                         int hourSlot,
                                         int duration,
                                         int flagA) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(target);

        int year = cal.get(Calendar.YEAR) - 2016;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String joined = mac.substring(4, mac.length()) +
                type.substring(0, 4) +
                toPaddedHex(year, 2) +
                toPaddedHex(month, 2) +
                toPaddedHex(day, 2) +
                toPaddedHex(hourSlot, 2);

        String digest = Digest.digest(Digest.encode(joined));
        String trimmed = digest.length() == 32 ? digest.substring(0, 16) : digest;

        byte head = hexToBytes(trimmed)[0];

        // Digest bits 4-6 go to bits 20-22, hourSlot's low nibble to 16-19, duration, flagA and
        // month bits 2-3 to 12-15, month bits 0-1 and day bits 3-4 to 8-11, day bits 0-2 with
        // hourSlot bit 4 to 4-7, and the digest's low nibble to 0-3.
        int headerFlags = (head >> 4 & 7) << 20;
        int hourNibble = (hourSlot & 15) << 16;
        int tail = (duration << 3 | flagA << 2 | month >> 2 & 3) << 12;
        int middle = ((month & 3) << 2 | day >> 3 & 3) << 8;
        int lastByte = ((day & 7) << 1 | hourSlot >> 4 & 1) << 4;

        // With duration and flagA each 0 or 1, every part stays within bits 0-22, so the value is
        // at most 8388607 and fits seven digits.
        int result = head & 15 | headerFlags | hourNibble | tail | middle | lastByte;

        String code = String.valueOf(result);
        while (code.length() < 7) {
            code = "" + code;
        }
        return (code.length() > 7) ? "" : code;
    }

    /**
     * Seven-digit code like buildDateTokenA, with three flags in place of duration; flagA keeps
     * three bits and flagB and flagC one bit each.
     */
    public static String buildDateTokenB(String mac,
                                         String type,
                                         Date target,
                                         int hourSlot,
                                         int flagA,
                                         int flagB,
                                         int flagC) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(target);

        int year = cal.get(Calendar.YEAR) - 2016;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String joined = mac.substring(4, mac.length()) +
                type.substring(0, 4) +
                toPaddedHex(year, 2) +
                toPaddedHex(month, 2) +
                toPaddedHex(day, 2) +
                toPaddedHex(hourSlot, 2);

        String digest = Digest.digest(Digest.encode(joined));
        String trimmed = digest.length() == 32 ? digest.substring(0, 16) : digest;

        int flagBits = flagA & 7;
        int monthBits = ((flagB & 1) << 3 | (flagC & 1) << 2 | (month & 15) >> 2) & 15;
        int dayBits = ((month & 3) << 2 | (day & 31) >> 3) & 15;
        int hourBits = ((day & 7) << 1 | (hourSlot & 31) >> 4) & 15;
        int lowBits = hourSlot & 15;

        // The digest byte's low six bits start at bit 16 and flagA's three bits at bit 20; dayBits
        // sit at 12-15, hourBits at 8-11, hourSlot's low nibble at 4-7, and the two flags with
        // month bits 2-3 at 0-3. The top set bit is at most 22, so the value stays under 8388608
        // and fits seven digits.
        int result = (hexToBytes(trimmed)[0] & 63) << 16 | flagBits << 20 | dayBits << 12
                | hourBits << 8 | lowBits << 4 | monthBits;

        String code = String.valueOf(result);
        while (code.length() < 7) {
            code = "" + code;
        }
        return (code.length() > 7) ? "" : code;
    }

    /**
     * Returns an eight-digit code. The hashed text starts with the current month from the device
     * clock rather than the target's month, followed by mac from its third character and the whole
     * type.
     */
    public static String buildDateTokenFlag(String mac,
                                            String type,
                                            Date target,
                                            int slot,
                                            boolean priority) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(target);

        int year = cal.get(Calendar.YEAR) - 2016;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        int priorityFlag = priority ? 1 : 0;

        Calendar nowCal = Calendar.getInstance();
        int currentMonth = nowCal.get(Calendar.MONTH) + 1;
        String monthHex = toPaddedHex(currentMonth, 2);

        String joined = monthHex + mac.substring(2, mac.length());
        joined += type;

        String digest = Digest.digest(Digest.encode(joined));
        if (digest.length() == 32) {
            digest = digest.substring(0, 16);
        }

        // Only the low bit of the second digest byte is used, as part5 bit 0.
        byte tokenA = hexToBytes(digest)[0];
        byte tokenB = (byte) (hexToBytes(digest)[1] & 1);

        int part1 = year & 3;// 放在第 24 位起，取低 2 位，码才不超过 8 位十进制
        // slot keeps bits 1-4 here and bit 0 in part3, so slot values above 31 lose their high
        // bits.
        int part2 = (slot >> 1) & 15;
        int part3 = (((slot & 1) << 3) | (day >> 2)) & 15;
        int part4 = (((day & 3) << 2) | (month >> 2)) & 15;
        // part5 packs month bits 0-1 at 2-3, the priority flag at bit 1 and the digest bit at bit
        // 0; part4 holds day bits 0-1 and month bits 2-3.
        int part5 = ((priorityFlag & 1) << 1) | ((month & 3) << 2) | (tokenB & 1);
        part5 &= 15;

        int part6 = ((tokenA & 240) >> 4) & 15;
        int part7 = tokenA & 15;

        logDebug("" + part1 + "" + part2 + "" + part3 + "" + part4 + "" + part5 + "" + part6 + "" + part7);

        // From the top: year at 24-25, part3 at 20-23, the digest's low nibble at 16-19, part2 at
        // 12-15, part4 at 8-11, the digest's high nibble at 4-7 and part5 at 0-3. The maximum, 3
        // << 24 plus 0xFFFFFF, is 67108863, which has eight digits.
        int value = part5 | (part7 << 16 | (part1 << 24 | part3 << 20) | part2 << 12 | part4 << 8 | part6 << 4);

        logDebug("" + value);

        String code = String.valueOf(value);
        while (code.length() < 8) {
            code = "" + code;
        }
        return (code.length() > 8) ? "" : code;
    }

    /**
     * Returns a seven-digit code for a period from start to end, mixing end day and hour with nine
     * digest bits, then rotating the 19-bit result by an amount carried in the code's last nibble.
     */
    public static String buildPeriodToken(String mac,
                                          String type,
                                          Date start,
                                          Date end,
                                          int mode) {
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(end);
        startCal.setTime(start);

        // spanFlag is 2 when end falls in a later year; otherwise 1 when end's month index is
        // greater than start's, compared without regard to year, and 0 when neither holds.
        int spanFlag = 0;
        if (endCal.get(Calendar.YEAR) > startCal.get(Calendar.YEAR)) {
            spanFlag = 2;
        } else if (endCal.get(Calendar.MONTH) > startCal.get(Calendar.MONTH)) {
            spanFlag = 1;
        }

        int endDay = endCal.get(Calendar.DAY_OF_MONTH);
        int endHour = endCal.get(Calendar.HOUR_OF_DAY);
        // durationFlag marks a start hour from 13 to 23.
        int durationFlag = (startCal.get(Calendar.HOUR_OF_DAY) > 12) ? 1 : 0;

        String joined = mac.substring(4, mac.length()) +
                type.substring(0, 4) +
                toPaddedHex(startCal.get(Calendar.YEAR) - 2000, 2) +
                toPaddedHex(startCal.get(Calendar.MONTH) + 1, 2) +
                toPaddedHex(startCal.get(Calendar.DAY_OF_MONTH), 2) +
                toPaddedHex(startCal.get(Calendar.HOUR_OF_DAY), 2);

        String digest = Digest.digest(Digest.encode(joined));
        if (digest.length() == 32) {
            digest = digest.substring(0, 16);
        }

        byte tokenA = hexToBytes(digest)[0];
        byte tokenB = hexToBytes(digest)[1];

        // combined holds nine bits: the second digest byte's low bit at bit 8 above the whole
        // first digest byte.
        int combined = (tokenB & 1) << 8 | (tokenA & 255);

        // endDay & 25 keeps day bits 0, 3 and 4, and bits 1-2 are filled from combined bits 1 and
        // 0; slotSpan does the same for endHour with combined bits 3 and 2. The day and hour bits
        // removed here move into packed.
        int slotBase = (endDay & 31 & 25)
                | (((combined & 2) >> 1) << 2)
                | ((combined & 1) << 1);

        int slotSpan = (endHour & 31 & 25)
                | (((combined & 8) >> 3) << 2)
                | (((combined & 4) >> 2) << 1);

        // packed keeps combined bits 4-8, places endHour bits 2 and 1 at bits 3 and 2 and endDay
        // bits 2 and 1 at bits 1 and 0; its low nibble becomes the rotation count shift, 0 to 15.
        int packed = combined & 496
                | ((endHour & 4) >> 2 << 3 | (endHour & 2) >> 1 << 2 | (endDay & 4) >> 2 << 1 | (endDay & 2) >> 1);

        int shift = packed & 15;

        // value uses 19 bits: spanFlag and mode at 16-18, slotBase bits 1-4 at 12-15, the duration
        // flag, slotBase bit 0 and slotSpan bits 3-4 at 8-11, slotSpan bits 0-2 with combined bit
        // 8 at 4-7, and combined bits 4-7 at 0-3.
        int value = (spanFlag & 3 | (mode & 1) << 2) << 16
                | (slotBase >> 1 & 15) << 12
                | ((durationFlag & 1) << 2 | (slotBase & 1) << 3 | slotSpan >> 3 & 3) << 8
                | ((slotSpan & 7) << 1 | (packed & 256) >> 8 & 1) << 4
                | (packed & 240) >> 4;

        int mask = 0;
        // mask gets the low shift bits set: shift 3 gives 0b111 = 7, and shift 0 leaves it 0 so
        // the rotation returns value unchanged.
        for (int i = 0; i < shift; i++) {
            mask += 1 << i;
        }

        // 19 位数值按 shift 位循环右移
        int rotated = value >> shift | (mask & value) << 19 - shift;

        // With shift 3, value 5 becomes 0 | 5 << 16 = 327680. The output moves rotated bits 0-3 to
        // 4-7 and each higher nibble up four bits, putting shift in bits 0-3 so the rotation count
        // travels in the code; rotated stays below bit 19, so the code is at most 8388607.
        String code = String.valueOf((rotated & 15) << 4 | ((0xf0000 & rotated) >> 16 << 20
                | (0xf000 & rotated) >> 12 << 16 | (rotated & 0xf00) >> 8 << 12 | (rotated & 0xf0) >> 4 << 8) | shift);
        while (code.length() < 7) {
            code = "" + code;
        }
        return (code.length() > 7) ? "" : code;
    }

    /**
     * A count byte precedes one byte per list element; elements must be Integers and each is cut
     * to its low two hex digits, so [1, 255] adds "02" then "01FF".
     */
    public static String buildListToken(String mac, String type, List list) {
        String key = selectKey(mac, type);
        String count = toPaddedHex(list.size(), 2);
        String payload = "";
        for (int i = 0; i < list.size(); i++) {
            payload = payload + toPaddedHex((Integer) list.get(i), 2);
        }
        String raw = "" + key + type + count + payload;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        return "" + length + raw + checksumHex(length + raw);
    }

    /**
     * Six-digit code from seeds, a date, a ten-bit value and a one-bit flag; seeds and date are
     * hashed exactly as in buildTimeSlotCode.
     */
    public static String buildDateCode(Date target, int seedA, int seedB, int value, int flag) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(target);

        int yearDigits = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String joined = "" + toPaddedHex(seedA, 4)
                + toPaddedHex(seedB, 2)
                + toPaddedHex(yearDigits, 2)
                + toPaddedHex(month, 2)
                + toPaddedHex(day, 2);

        String digest = Digest.digest(Digest.encode(joined));
        String trimmed = digest.length() == 32 ? digest.substring(0, 16) : digest;
        byte head = hexToBytes(trimmed)[0];
        int bits = value & 0x3ff;

        // value bits 7-9 go to 16-19, the digest's high nibble to 12-15, value bits 3-6 to 8-11,
        // value bits 0-2 with the flag to 4-7 and the digest's low nibble to 0-3. Bits 16-19 hold
        // at most 7, so the code stays below 524288; value 0x3FF with flag 1 puts 7 in bits 16-19
        // and 15 in both bits 8-11 and 4-7.
        String code = String.valueOf(head & 0x0f | ((((bits & 7) << 1 | flag & 1) & 0x0f) << 4
                | (((bits & 0x380) >> 7 & 0x0f) << 16 | (head & 0xf0) >> 4 << 12 | ((bits & 0x78) >> 3 & 0x0f) << 8)));
        while (code.length() < 6) {
            code = "" + code;
        }
        return (code.length() > 6) ? "" : code;
    }

    /**
     * Variant of buildDateCode whose hashed text puts value's low byte first and the date in day,
     * month, year order, and whose 15-bit result is rotated by the digest's low nibble.
     */
    public static String buildDateCodeB(Date target, int seedA, int seedB, int value, int flag) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(target);

        int yearDigits = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String valueHex = toPaddedHex(value & 0xff, 2);
        String joined = valueHex + "".substring(2, 4)
                + toPaddedHex(seedA, 4)
                + toPaddedHex(seedB, 2)
                + toPaddedHex(day, 2)
                + toPaddedHex(month, 2)
                + toPaddedHex(yearDigits, 2);

        String digest = Digest.digest(Digest.encode(joined));
        String trimmed = digest.length() == 32 ? digest.substring(0, 16) : digest;
        byte head = hexToBytes(trimmed)[0];
        int bits = value & 0x3ff;
        int shift = head & 0x0f;

        // packed takes value bits 7-9 at 12-14, bits 3-6 at 8-11, bits 0-2 with the flag at 4-7
        // and the digest's high nibble at 0-3, so it fits 15 bits.
        int packed = ((bits & 0x380) >> 7 & 0x0f) << 12 | ((bits & 0x78) >> 3 & 0x0f) << 8
                | (((bits & 7) << 1 | flag & 1) & 0x0f) << 4 | (head & 0xf0) >> 4 & 0x0f;

        int mask = 0;
        for (int i = 0; i < shift; i++) {
            mask += 1 << i;
        }

        // 15 位数值按 shift 位循环右移
        int rotated = packed >> shift | (mask & packed) << 15 - shift;

        // With shift 4, mask is 15 and the rotation is packed >> 4 | (packed & 15) << 11; shift 15
        // leaves the value unchanged because all fifteen bits move back into place. Output nibbles
        // move up as in buildPeriodToken with shift in bits 0-3, and bits 16-19 hold at most 7,
        // keeping six digits.
        String code = String.valueOf((rotated & 0x0f) << 4
                | ((0xf000 & rotated) >> 12 << 16 | (rotated & 0xf00) >> 8 << 12 | (rotated & 0xf0) >> 4 << 8)
                | shift & 0x0f);
        while (code.length() < 6) {
            code = "" + code;
        }
        return (code.length() > 6) ? "" : code;
    }

    /**
     * Same inputs and hashing as buildTimeSlotCode, but the slot bits are packed into 15 bits and
     * rotated by the digest byte's low nibble before output.
     */
    public static String buildTimeSlotCodeB(int seedA, int seedB, Date startTime, Date weekStart, Date weekEnd) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);

        int yearDigits = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String joined = "" + toPaddedHex(seedA, 4)
                + toPaddedHex(seedB, 2)
                + toPaddedHex(yearDigits, 2)
                + toPaddedHex(month, 2)
                + toPaddedHex(day, 2);

        String digest = Digest.digest(Digest.encode(joined));
        String trimmed = digest.length() == 32 ? digest.substring(0, 16) : digest;
        byte head = hexToBytes(trimmed)[0];

        cal.setTime(weekStart);
        int startSlot = (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) / 30;
        startSlot &= 0x3f;

        cal.setTime(weekEnd);
        int endSlot = (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) / 30;
        endSlot &= 0x3f;

        int shift = head & 0x0f;
        // startSlot bits 3-5 sit at 12-14 and bits 0-2 at 9-11, endSlot bit 5 at 8, bits 1-4 at
        // 4-7 and bit 0 at 3, and digest bits 4-6 at 0-2.
        int value = (endSlot & 1) << 3 | head >> 4 & 7
                | ((startSlot >> 3 & 7) << 12 | ((startSlot & 7) << 1 | endSlot >> 5 & 1) << 8
                | (endSlot >> 1 & 0x0f) << 4);

        int mask = 0;
        for (int i = 0; i < shift; i++) {
            mask += 1 << i;
        }

        // 15 位数值按 shift 位循环右移
        int merged = value >> shift | (mask & value) << 15 - shift;

        // merged stays within 15 bits, so bits 16-19 of the output hold at most 7 and the code has
        // at most six digits; the rotation count rides in the low nibble.
        String code = String.valueOf((merged & 0x0f) << 4
                | ((0xf000 & merged) >> 12 << 16 | (merged & 0xf00) >> 8 << 12 | (merged & 0xf0) >> 4 << 8)
                | shift & 0x0f);
        while (code.length() < 6) {
            code = "" + code;
        }
        return (code.length() > 6) ? "" : code;
    }

    /**
     * Body is the four bytes ffffffff, so the length byte is 05.
     */
    public static String buildWildcardToken() {
        String raw = "" + "ffffffff";
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        return "" + length + raw + checksumHex(length + raw);
    }

    /**
     * The rssi string is the whole body; the length byte and checksum are added as in the other
     * frames.
     */
    public static String buildRawTokenH(String rssi) {
        String result;
        String joined = emptyString();

        joined += rssi;

        int length = joined.length() / 2 + 1;
        String header = toPaddedHex(length, 2);
        header = "" + header;
        joined = header + joined;
        result = "" + joined;
        String checksum = checksumHex(joined);
        result = result + checksum;
        return result;
    }

    /**
     * Plain frame of key and type; buildTokenE, buildTokenF, buildTokenI, buildTokenJ and
     * buildTokenK build the same body.
     */
    public static String buildTokenB(String mac, String type) {
        String raw = "" + selectKey(mac, type) + type;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * Adds the packed current time after type, so calls in different seconds give different
     * frames; buildTokenD builds the same body.
     */
    public static String buildTokenC(String mac, String type) {
        String raw = "" + selectKey(mac, type) + type + currentTimeToken();
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    public static String buildTokenD(String mac, String type) {
        String raw = "" + selectKey(mac, type) + type + currentTimeToken();
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    public static String buildTokenE(String mac, String type) {
        String raw = "" + selectKey(mac, type) + type;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    public static String buildTokenF(String mac, String type) {
        String raw = "" + selectKey(mac, type) + type;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * Uses mac as given, without selectKey, so the body is mac then type whatever type's length;
     * buildTokenH is identical.
     */
    public static String buildTokenG(String mac, String type) {
        String raw = "" + mac + type;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    public static String buildTokenH(String mac, String type) {
        String raw = "" + mac + type;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    public static String buildTokenI(String mac, String type) {
        String raw = "" + selectKey(mac, type) + type;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    public static String buildTokenJ(String mac, String type) {
        String raw = "" + selectKey(mac, type) + type;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    public static String buildTokenK(String mac, String type) {
        String raw = "" + selectKey(mac, type) + type;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * mac as given, then first, third and fourth as two-byte fields and second as one byte.
     */
    public static String buildTokenWithQuad(String mac,
                                            String type,
                                            int first,
                                            int second,
                                            int third,
                                            int fourth) {
        String raw = "" +
                mac +
                type +
                toPaddedHex(first, 4) +
                toPaddedHex(second, 2) +
                toPaddedHex(third, 4) +
                toPaddedHex(fourth, 4);

        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * One-byte value after key and type; buildTokenWithCountE builds the same frame for count.
     */
    public static String buildTokenWithByte(String mac, String type, int value) {
        String raw = "" + selectKey(mac, type) + type + toPaddedHex(value, 2);
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    public static String buildTokenWithCountE(String mac, String type, int count) {
        String raw = "" + selectKey(mac, type) + type + toPaddedHex(count, 2);
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * The count byte is the number of bytes from the default charset, which can exceed the
     * character count for non-ASCII text; buildTokenWithBytesJ builds the same frame.
     */
    public static String buildTokenWithBytesB(String mac, String type, String payload) {
        String keyA = selectKey(mac, type);

        byte[] bytes = payload.getBytes();
        int length = bytes.length;

        String raw = "" + keyA + type +
                toPaddedHex(length, 2) +
                bytesToHex(bytes);

        String head = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + head + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * Order here is type, then mac as given, the current time, then tail; a null tail adds
     * nothing.
     */
    public static String buildTokenWithTail(String mac, String type, String tail) {
        String tailText = tail == null ? "" : tail;
        String raw = "" + type + mac + currentTimeToken() + tailText;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * mac and tail come first, then type and the current time; tail is not checked for null here,
     * and string concatenation would append a null tail as the text "null".
     */
    public static String buildTokenWithTailE(String mac, String type, String tail) {
        String raw = "" + mac + tail + type + currentTimeToken();
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * Body is key, type and tail as given.
     */
    public static String buildTokenWithTailF(String mac, String type, String tail) {
        String raw = "" + selectKey(mac, type) + type + tail;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    public static String buildTokenWithBytesJ(String mac, String type, String payload) {
        String keyA = selectKey(mac, type);

        byte[] bytes = payload.getBytes();
        int length = bytes.length;

        String raw = "" + keyA + type +
                toPaddedHex(length, 2) +
                bytesToHex(bytes);

        String head = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + head + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * mac as given, type, one-byte seq and raw tail.
     */
    public static String buildTokenWithSuffixB(String mac, String type, int seq, String tail) {
        String raw = "" + mac + type + toPaddedHex(seq, 2) + tail;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * bodyText is sent as the hex of its bytes after a fixed 0000 field and a one-byte count of
     * those bytes.
     */
    public static String buildTokenWithHexBody(String mac, String type, String bodyText) {
        String keyA = selectKey(mac, type);

        String hexBody = bytesToHex(bodyText.getBytes());
        String raw = "" + keyA + type +
                "0000" +
                toPaddedHex(hexBody.length() / 2, 2) +
                hexBody;

        String head = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + head + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * hexPayload's characters are converted to their byte values rather than parsed as hex, so
     * "1A" goes out as 3141 with count 02.
     */
    public static String buildTokenWithHexBodyH(String mac, String type, String hexPayload) {
        String keyA = selectKey(mac, type);

        String hexBody = bytesToHex(hexPayload.getBytes());
        String raw = "" + keyA + type +
                "" +
                toPaddedHex(hexBody.length() / 2, 2) +
                hexBody;

        String head = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + head + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * Current packed time followed by word as a two-byte field.
     */
    public static String buildTokenWithStamp(String mac, String type, int word) {
        String raw = "" + selectKey(mac, type) + type + currentTimeToken() + toPaddedHex(word, 4);
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * left and right take one byte each after key and type.
     */
    public static String buildTokenWithPairB(String mac, String type, int left, int right) {
        String raw = "" + selectKey(mac, type) + type +
                toPaddedHex(left, 2) + toPaddedHex(right, 2);
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    public static String buildTokenWithStringB(String mac, String type, String text) {
        String raw = "" + selectKey(mac, type) + type + text;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * Seven-digit code describing how far base moves when shifted by offset days (pulse 0) or
     * months (any other pulse): a year-change bit, the month and day differences with their signs,
     * plus level and digest bits.
     */
    public static String buildDateTokenC(String mac,
                                         String type,
                                         Date base,
                                         int offset,
                                         int level,
                                         int pulse) {
        Calendar calBase = Calendar.getInstance();
        Calendar calShift = Calendar.getInstance();

        calShift.setTime(base);
        calBase.setTime(base);

        if (pulse == 0) {
            calShift.add(Calendar.DAY_OF_MONTH, offset);
        } else {
            calShift.add(Calendar.MONTH, offset);
        }

        // Differences compare calendar fields, not elapsed time: day 30 plus 3 days in a 31-day
        // month lands on day 2 of the next month, giving monthGap 1 and dayGap 2 - 30 = -28.
        int yearGap = calShift.get(Calendar.YEAR) - calBase.get(Calendar.YEAR) > 0 ? 1 : 0;
        int monthGap = calShift.get(Calendar.MONTH) - calBase.get(Calendar.MONTH);
        int dayGap = calShift.get(Calendar.DAY_OF_MONTH) - calBase.get(Calendar.DAY_OF_MONTH);

        // The hashed text uses mac from its fifth character and the first six characters of type,
        // then base's year since 2000, month and day.
        String joined = mac.substring(4, mac.length()) +
                type.substring(0, 6) +
                toPaddedHex(calBase.get(Calendar.YEAR) - 2000, 2) +
                toPaddedHex(calBase.get(Calendar.MONTH) + 1, 2) +
                toPaddedHex(calBase.get(Calendar.DAY_OF_MONTH), 2);

        String digest = Digest.digest(Digest.encode(joined));
        if (digest.length() == 32) {
            digest = digest.substring(0, 16);
        }

        byte tokenA = hexToBytes(digest)[0];
        byte tokenB = hexToBytes(digest)[1];

        // Signs are kept as one-bit flags before taking absolute values; in the example dayAdj is
        // 0 and dayGap becomes 28.
        int monthAdj = monthGap > 0 ? 1 : 0;
        int dayAdj = dayGap > 0 ? 1 : 0;

        monthGap = Math.abs(monthGap);
        dayGap = Math.abs(dayGap);

        // From the top: the year bit, level and monthAdj at bit 20 and up, the digest's low nibble
        // at 16-19, dayAdj with dayGap bits 2-4 at 12-15, dayGap bits 0-1 with the second digest
        // byte's low two bits at 8-11, the digest's high nibble at 4-7 and monthGap's low nibble
        // at 0-3. With level 0 or 1 the value stays under 8388608, seven digits.
        int result = ((yearGap & 1) << 1 | level << 2 | monthAdj & 1) << 20
                | (tokenA & 0x0f) << 16
                | ((dayAdj & 1) << 3 | (dayGap & 0x1f) >> 2) << 12
                | ((dayGap & 3) << 2 | tokenB & 3) << 8
                | (tokenA & 0xf0) >> 4 << 4
                | monthGap & 0x0f;

        String code = String.valueOf(result);
        while (code.length() < 7) {
            code = "" + code;
        }
        return (code.length() > 7) ? "" : code;
    }

    /**
     * Each part is appended as raw text; the count byte is the number of parts, not their total
     * byte length.
     */
    public static String buildListTokenB(String mac, String type, List parts) {
        String key = selectKey(mac, type);

        int size = parts.size();
        String payload = "";
        for (int i = 0; i < parts.size(); i++) {
            payload = payload + (String) parts.get(i);
        }

        String raw = "" + key + type +
                toPaddedHex(size, 2) +
                payload;

        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * Integer parts become one byte each with no count byte in front.
     */
    public static String buildListTokenC(String mac, String type, List parts) {
        String key = selectKey(mac, type);

        String payload = "";
        for (int i = 0; i < parts.size(); i++) {
            payload = payload + toPaddedHex((Integer) parts.get(i), 2);
        }

        String raw = "" + key + type + payload;
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * mac as given, then indexRaw as a two-byte field.
     */
    public static String buildTokenWithWord(String mac, String type, int indexRaw) {
        String raw = "" + mac + type + toPaddedHex(indexRaw, 4);
        String length = toPaddedHex(raw.length() / 2 + 1, 2);
        raw = "" + length + raw;
        String checksum = checksumHex(raw);
        return "" + raw + checksum;
    }

    /**
     * Casts the value lookupCache holds to Integer and unboxes it, so that entry must be an
     * Integer.
     */
    public static final int readCachedInt() {
        return (Integer) lookupCache.get("");
    }

    /**
     * Builds a six-character code from a hash of key, index, today's date and a quarter-hour slot,
     * followed by the slot itself in decimal, then reorders the characters.
     */
    public static String buildTimeCode(String mac, String rawIndex, int extraMinutes) {
        String index = rawIndex;
        if (rawIndex.length() <= 8 && "ffff".equals("")) {
            String digest = Digest.digest(Digest.encode(mac + rawIndex));
            index = digest.substring(0, 16);
        }

        // selectKey keeps mac only when index has exactly eight characters.
        String keyA = selectKey(mac, index);
        Calendar cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        int minutesNow = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // The -15 and +15 cancel, so adjusted is minutes since midnight plus extraMinutes. At
        // 10:00 with 50 extra minutes adjusted is 650 and slot is (650 + 7.5) / 15 = 43.8,
        // truncated to 43; anything past midnight is capped at 1440, giving slot 96.
        int adjusted = minutesNow - 15 + extraMinutes + 15;
        // 以 15 分钟为单位，最多到当天结束
        int slot = (int) (((adjusted > 1440 ? 1440 : adjusted) + 7.5) / 15.0);

        // slot is hashed as one hex byte here but appended in decimal below.
        String joined = "" + keyA + index
                + toPaddedHex(year, 2)
                + toPaddedHex(month, 2)
                + toPaddedHex(day, 2)
                + toPaddedHex(slot, 2);

        // The HexCodec digest is read as a hex number and reduced to its last four decimal digits.
        int hashValue = Integer.parseInt(HexCodec.digest(joined), 16) % 10000;
        String shortCode = "" + hashValue;
        while (shortCode.length() < 4) {
            shortCode = "" + shortCode;
        }
        String slotText = String.valueOf(slot);
        if (1 == slotText.length()) {
            slotText = "" + slot;
        }
        shortCode = shortCode + slotText;
        // Characters are reordered as src 0, 4, 2, 3, 5, 1, so "123443" becomes "143432". A string
        // shorter than six characters skips the reordering and returns dst still filled with NUL
        // characters.
        char[] src = shortCode.toCharArray();
        char[] dst = new char[src.length];
        if (src.length >= 6) {
            dst[0] = src[0];
            dst[1] = src[4];
            dst[2] = src[2];
            dst[3] = src[3];
            dst[4] = src[5];
            dst[5] = src[1];
        }
        return String.valueOf(dst);
    }

    /**
     * Converts only the first three bytes, so buffer needs at least three elements; each byte is
     * masked to 0-255 and upper-cased.
     */
    public static String bytesHeadToHex(byte[] buffer) {
        String summary = "";

        for (int i = 0; i < 3; i++) {
            int value = buffer[i] & 0xff;
            String hex = Integer.toHexString(value);
            if (hex.length() == 1) {
                hex = "" + hex;
            }
            summary = summary + hex.toUpperCase();
        }

        return summary;
    }

    /**
     * Masking with 0xff makes negative bytes print as unsigned, so -1 becomes FF.
     */
    public static String bytesToHex(byte[] buffer) {
        String summary = "";

        for (int i = 0; i < buffer.length; i++) {
            String hex = Integer.toHexString(buffer[i] & 0xff);
            if (hex.length() == 1) {
                hex = "" + hex;
            }
            summary = summary + hex.toUpperCase();
        }

        return summary;
    }

    /**
     * Each pair of characters becomes one byte: the first is decoded with Byte.decode and shifted
     * left four bits, then XORed with the second, so "12" gives 1 << 4 ^ 2 = 0x12. An odd trailing
     * character is ignored because both the array size and the loop use length / 2.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        byte[] chars = hex.getBytes();
        for (int i = 0; i < chars.length / 2; i++) {
            byte high = chars[i * 2];
            byte low = chars[i * 2 + 1];
            out[i] = (byte) ((Byte.decode("" + new String(new byte[]{high})).byteValue() << 4)
                    ^ Byte.decode("" + new String(new byte[]{low})).byteValue());
        }
        return out;
    }

    /**
     * mac, type and tail as given, no selectKey.
     */
    public static String buildTokenWithTailI(String mac, String type, String tail) {
        String payload = "" + mac + type + tail;
        String length = toPaddedHex(payload.length() / 2 + 1, 2);
        payload = "" + length + payload;
        String checksum = checksumHex(payload);
        return "" + payload + checksum;
    }

    /**
     * mac as given, type and one byte of value.
     */
    public static String buildTokenWithByteG(String mac, String type, int value) {
        String payload = "" + mac + type + toPaddedHex(value, 2);
        String length = toPaddedHex(payload.length() / 2 + 1, 2);
        payload = "" + length + payload;
        String checksum = checksumHex(payload);
        return "" + payload + checksum;
    }

    /**
     * Same gaps, hashed text and sign flags as buildDateTokenC, but the fields are arranged into
     * 19 bits and rotated by a count built from the gaps.
     */
    public static String buildDateTokenD(String mac,
                                         String type,
                                         Date base,
                                         int offset,
                                         int level,
                                         int pulse) {
        Calendar calBase = Calendar.getInstance();
        Calendar calShift = Calendar.getInstance();

        calShift.setTime(base);
        calBase.setTime(base);

        if (pulse == 0) {
            calShift.add(Calendar.DAY_OF_MONTH, offset);
        } else {
            calShift.add(Calendar.MONTH, offset);
        }

        int yearGap = calShift.get(Calendar.YEAR) - calBase.get(Calendar.YEAR) > 0 ? 1 : 0;
        int monthGap = calShift.get(Calendar.MONTH) - calBase.get(Calendar.MONTH);
        int dayGap = calShift.get(Calendar.DAY_OF_MONTH) - calBase.get(Calendar.DAY_OF_MONTH);

        String joined = mac.substring(4, mac.length()) +
                type.substring(0, 6) +
                toPaddedHex(calBase.get(Calendar.YEAR) - 2000, 2) +
                toPaddedHex(calBase.get(Calendar.MONTH) + 1, 2) +
                toPaddedHex(calBase.get(Calendar.DAY_OF_MONTH), 2);

        String digest = Digest.digest(Digest.encode(joined));
        if (digest.length() == 32) {
            digest = digest.substring(0, 16);
        }

        byte tokenA = hexToBytes(digest)[0];
        byte tokenB = hexToBytes(digest)[1];

        int monthAdj = monthGap > 0 ? 1 : 0;
        int dayAdj = dayGap > 0 ? 1 : 0;

        monthGap = Math.abs(monthGap);
        dayGap = Math.abs(dayGap);

        int low = tokenA & 0x0f;
        // control takes monthGap's two low bits at 0-1 and dayGap's two low bits at 2-3; in the
        // day-30-plus-3 example monthGap 1 and dayGap 28 give control 1.
        int control = monthGap & 1 | ((monthGap & 2) >> 1 << 1 | ((dayGap & 1) << 2 | (dayGap & 2) >> 1 << 3));
        // dayBits keeps dayGap from bit 2 up and replaces its two low bits with digest bits 3 and
        // 2.
        int dayBits = dayGap >> 2 << 2 | (low & 8) >> 3 << 1 | (low & 4) >> 2;

        // Layout: the year bit, level and monthAdj at 16 and up, monthGap from bit 2 with digest
        // bits 1 and 0 at 12-15, dayAdj with dayBits 2-4 at 8-11, dayBits 0-1 and the second
        // digest byte's low two bits at 4-7, and the digest's high nibble at 0-3.
        int payload = ((yearGap & 1) << 1 | level << 2 | monthAdj & 1) << 16
                | ((monthGap >> 2 << 2 | (low & 2) >> 1 << 1 | low & 1) & 0x0f) << 12
                | ((dayAdj & 1) << 3 | (dayBits & 0x1f) >> 2) << 8
                | ((dayBits & 3) << 2 | tokenB & 3) << 4
                | (tokenA & 0xf0) >> 4;

        int mask = 0;
        for (int i = 0; i < control; i++) {
            mask += 1 << i;
        }

        // 19 位数值按 control 位循环右移
        payload = payload >> control | (mask & payload) << 19 - control;

        // With control 1 the low bit moves to bit 18; output nibbles then move up as in
        // buildPeriodToken with control in bits 0-3, which keeps the code within seven digits
        // while level is 0 or 1.
        String code = String.valueOf((payload & 0x0f) << 4 | ((0xf0000 & payload) >> 16 << 20
                | (0xf000 & payload) >> 12 << 16 | (payload & 0xf00) >> 8 << 12 | (payload & 0xf0) >> 4 << 8) | control);
        while (code.length() < 7) {
            code = "" + code;
        }
        return (code.length() > 7) ? "" : code;
    }

    /**
     * Reverses the 32-bit layout of currentTimeToken: six bits of year since 2000, then month,
     * day, hour, minute and second. The time part 10:30:45, for instance, packs as 0xA000 + 0x780
     * + 0x2D = 0xA7AD in the low 17 bits.
     */
    private static String decodeTimestamp(String stamp) {
        // Integer.parseInt accepts only values up to 0x7FFFFFFF, so a stamp whose top bit is set
        // throws NumberFormatException here, outside the try.
        int value = Integer.parseInt(stamp, 16);
        int year = ((value & 0xfc000000) >> 26) + 2000;
        int month = (value & 0x03c00000) >> 22;
        int day = (value & 0x003e0000) >> 17;
        int hour = (value & 0x0001f000) >> 12;
        int minute = (value & 0x00000fc0) >> 6;
        int second = value & 0x0000003f;

        String out = "";
        try {
            Calendar cal = Calendar.getInstance();
            // Calendar.set leaves the milliseconds from getInstance untouched and is lenient by
            // default, so a month field of 0 rolls into the previous year instead of throwing.
            cal.set(year, month - 1, day, hour, minute, second);
            out = longFormat.format(cal.getTime());
        } catch (Exception ignored) {
        }
        return out;
    }

    // 将当前时间压缩为 32 位：年 6 位、月 4 位、日 5 位、时 5 位、分 6 位、秒 6 位
    private static String currentTimeToken() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // Fields do not overlap, so the additions act as ORs; a year field of 32 or more sets the
        // sign bit, and Integer.toHexString still yields exactly eight digits because it prints
        // the int as unsigned.
        return toPaddedHex((cal.get(Calendar.SECOND) & 0x3f) + ((year << 26 & 0xfc000000) + (month << 22 & 0x3c00000)
                + (day << 17 & 0x3e0000) + (hour << 12 & 0x1f000) + (minute << 6 & 0xfc0)), 8);
    }

    // 与 currentTimeToken 相同的位布局，年份大于 2000 时取后两位
    private static String packDateBits(int year, int month, int day, int hour, int minute, int second) {
        // Month 12, for example, contributes 12 << 22 = 0x3000000; values wider than a field are
        // masked off rather than carried into the next field.
        return toPaddedHex(((year > 2000 ? year - 2000 : year) << 26 & 0xfc000000) + (month << 22 & 0x3c00000)
                + (day << 17 & 0x3e0000) + (hour << 12 & 0x1f000) + (minute << 6 & 0xfc0) + (second & 0x3f), 8);
    }

    /**
     * Keeps the lowest digits when the hex form is too long and left-pads with zeros when it is
     * short: (5, 2) gives 05, (0x1234, 2) gives 34, and (-1, 2) gives FF because toHexString
     * prints ffffffff.
     */
    public static String toPaddedHex(int value, int length) {
        String digits = Integer.toHexString(value).toUpperCase();
        int len = digits.length();
        if (len > length) {
            digits = digits.substring(len - length, len);
        } else if (len != length) {
            StringBuffer sb = new StringBuffer(digits);
            for (int i = 0; i < length - len; i++) {
                sb.insert(0, '0');
            }
            return sb.toString();
        }
        return digits;
    }

    public static int parseHexInt(String hex) {
        // Throws NumberFormatException for an empty or non-hex string, and for values beyond the
        // int range.
        return Integer.parseInt(hex, 16);
    }

    // 逐字节异或得到的校验位
    public static String checksumHex(String payload) {
        // Bytes are signed, so an odd number of bytes at or above 0x80 makes result negative: a
        // single 80 gives -128, printed ffffff80, and toPaddedHex keeps 80, the true XOR of the
        // low eight bits.
        byte[] data = hexToBytes(payload);
        int result = 0;
        for (int i = 0; i < data.length; i++) {
            result = result ^ data[i];
        }
        return toPaddedHex(result, 2);
    }

    /**
     * Spaces are stripped first; the fourth byte, characters 6-7, is returned only when at least
     * eight characters remain and the first four match the literal in the condition, otherwise an
     * empty string.
     */
    public static String rawToStringWithNoHead(String rawHex) {
        String cleaned = rawHex.replace(" ", "");
        return 8 <= cleaned.length() && "".equals(cleaned.substring(0, 4))
                ? cleaned.substring(6, 8) : "";
    }

    /**
     * Messages are written at error level through Log.e, and only while Constants.DEBUGGABLE is
     * true.
     */
    public static void logDebug(String msg) {
        if (Constants.DEBUGGABLE) {
            Log.e("", msg);
        }
    }
}
