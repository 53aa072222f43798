/*
 * JUnit 4 tests for TokenCodec's hex helpers, which read fields out of hex notification strings
 * and build frames: a length byte equal to the payload byte count plus one, then the payload, then
 * the XOR of every byte before it. Each test calls static methods with fixed inputs and compares
 * the result with literal strings or lists, so tests share no state and may run in any order.
 */
package com.dh.bluelock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class TokenCodecTest {

    @Test
    public void parseItemSegmentsReadsFixedFieldsAndCountedList() {
        // Spaced and unspaced hex both parse; after the 8-character field come three single bytes,
        // a count byte 02 and exactly that many items, and trailing bytes 33 9C are not returned.
        assertEquals(Arrays.asList("12345678", "01", "02", "03", "02", "11", "22"),
                TokenCodec.parseItemSegments(new ArrayList(), "A5 5A 0B 40 00 01 12 34 56 78 01 02 03 02 11 22 33 9C"));
        // A count of 00 yields no items, so the byte 11 after it is not read as one.
        assertEquals(Arrays.asList("12345678", "01", "02", "03", "00"),
                TokenCodec.parseItemSegments(new ArrayList(), "A55A0B400001123456780102030011"));
    }

    @Test
    public void optionalPartsAppearOnlyInLongNotifications() {
        assertEquals(Arrays.asList("12345678", "01", "ABCD", "02", "03", "04"),
                TokenCodec.parseOptionalPair(new ArrayList(), "A55A0B40000112345678" + "01ABCD02030409"));
        // With two bytes fewer, the output stops after 02, even though 03 is still in the input.
        assertEquals(Arrays.asList("12345678", "01", "ABCD", "02"),
                TokenCodec.parseOptionalPair(new ArrayList(), "A55A0B40000112345678" + "01ABCD0203"));
        assertEquals(Arrays.asList("12345678", "01", "07"),
                TokenCodec.parseOptionalTail(new ArrayList(), "A55A0B40000112345678" + "010709"));
        // The short tail gives an empty string in the last slot rather than a shorter list.
        assertEquals(Arrays.asList("12345678", "01", ""),
                TokenCodec.parseOptionalTail(new ArrayList(), "A55A0B40000112345678" + "0107"));
    }

    @Test
    public void framesCarryLengthByteAndXorChecksum() {
        // 长度 07 = 6 字节负载 + 1；校验 07^12^01^02^03^04^05 = 14
        assertEquals("0712010203040514", TokenCodec.buildTokenWithByte("12", "01020304", 5));
        // 校验为负的字节异或时取低 8 位
        assertEquals("0290" + "92", TokenCodec.buildToken("12", "90"));
    }

    @Test
    public void keyIsSentOnlyWithEightCharacterType() {
        // Worked check: 06^12^01^02^03^04 = 10, so the key byte 12 is inside both the length and
        // the checksum.
        assertEquals("06" + "1201020304" + "10", TokenCodec.buildToken("12", "01020304"));
        // With a six-character type the key is dropped: length 04 covers three bytes, checksum
        // 04^01^02^03 = 04.
        assertEquals("04" + "010203" + "04", TokenCodec.buildToken("12", "010203"));
    }

    @Test
    public void optionalTogglesOfMinusOneAreLeftOut() {
        // The 3 is written as two bytes 0003, the empty string adds nothing, and 06 =
        // 07^01^02^00^03^04^05.
        assertEquals("07" + "0102" + "0003" + "04" + "05" + "06",
                TokenCodec.buildTokenWithOptional("12", "0102", 3, 4, "", 5, -1));
        // Swapping which toggle is -1 gives the same frame, so only the kept value counts, not its
        // position.
        assertEquals("07" + "0102" + "0003" + "04" + "05" + "06",
                TokenCodec.buildTokenWithOptional("12", "0102", 3, 4, "", -1, 5));
        // With both toggles left out the length drops to 06 and the checksum is 06^01^02^00^03^04
        // = 02.
        assertEquals("06" + "0102" + "0003" + "04" + "02",
                TokenCodec.buildTokenWithOptional("12", "0102", 3, 4, "", -1, -1));
    }

    @Test
    public void dateTokenFlagOfCurrentYearFitsEightDigits() {
        Date target = new GregorianCalendar(2026, Calendar.DECEMBER, 17).getTime();
        String code = null;
        // 摘要的前 16 位都是数字时 hexToBytes 才读得了，换 mac 找一个这样的
        for (int i = 0; code == null; i++) {
            try {
                code = TokenCodec.buildDateTokenFlag("00" + i, "01", target, 3, true);
            } catch (NumberFormatException e) {
            }
        }
        // Passing code as the message shows the failing value when it is not exactly eight decimal
        // digits.
        assertTrue(code, code.matches("[0-9]{8}"));
    }

    @Test
    public void toPaddedHexCutsAndPads() {
        // Values are left-padded with zeros and written in upper-case hex.
        assertEquals("0A", TokenCodec.toPaddedHex(10, 2));
        // Wider values keep only the lowest digits: 0x12345 at width 4 gives 2345.
        assertEquals("2345", TokenCodec.toPaddedHex(0x12345, 4));
        // A negative number gives the low digits of its two's-complement form.
        assertEquals("FF", TokenCodec.toPaddedHex(-1, 2));
    }
}
