/*
 * Checks the hex helpers in HexUtils for encoding, decoding, searching and escaping, the Crc8
 * checksum in one pass or in pieces, and resource lookup by name in ResourceIdUtils.
 */
package com.valbelia.bluetooth.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HexUtils, Crc8 and ResourceIdUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void hexEncodesAndDecodes() {
        // Output is lowercase; decoding skips spaces and accepts either case.
        assertEquals("1fa0", HexUtils.encodeHexString(new byte[]{0x1f, (byte) 0xa0}));
        assertArrayEquals(new byte[]{0x0a, 0x1b}, HexUtils.decodeHex("0a 1B"));
        // The trailing single digit "c" is dropped, while isHexString rejects an odd digit count
        // and non-hex letters.
        assertArrayEquals(new byte[]{(byte) 0xab}, HexUtils.decodeHex("ab c"));
        assertTrue(HexUtils.isHexString("0a 1b"));
        assertFalse(HexUtils.isHexString("0a1"));
        assertFalse(HexUtils.isHexString("0g"));
    }

    @Test
    public void hexFindsBytesAndTokens() {
        byte[] buf = "xxabcabd".getBytes(StandardCharsets.US_ASCII);
        // "abd" is found at 5, after a partial match "abc" at 2; in "xxabcabd", 'b' from index 3
        // is at 3, and the range 0 to 2 excludes index 2 where 'a' is, so the end is exclusive.
        assertEquals(5, HexUtils.indexOf(buf, "abd".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(-1, HexUtils.indexOf(buf, "abe".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(3, HexUtils.indexOf(buf, 3, (byte) 'b'));
        assertEquals(-1, HexUtils.indexOf(buf, 0, 2, (byte) 'a'));
    }

    @Test
    public void hexUtf8AndEscapes() {
        // The byte 0xff is not valid UTF-8 and becomes the text \xff, and unescapeHex turns that
        // text back into the byte.
        assertEquals("é\\xff", HexUtils.decodeUtf8(new byte[]{(byte) 0xC3, (byte) 0xA9, (byte) 0xff}));
        assertArrayEquals(new byte[]{'a', (byte) 0xff}, HexUtils.unescapeHex("a\\xff"));
    }

    @Test
    public void crc8IsTheSameInPieces() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        int whole = Crc8.calculate(data);
        assertEquals("the check value of \"123456789\"", 0x97, whole);
        // Updating with bytes 0 to 4 and then the rest gives the whole-array value, and a new Crc8
        // starts at INITIAL.
        assertEquals(whole, new Crc8().update(data, 0, 4).update(data, 4).getValue());
        assertEquals(Crc8.INITIAL, new Crc8().getValue());
        data[0]++;
        assertNotEquals(whole, Crc8.calculate(data));
    }

    @Test
    public void resourceIdOfANameTheLibraryHolds() {
        Context context = RuntimeEnvironment.getApplication();
        int id = ResourceIdUtils.getResourceId(context, "string", "dfu_status_error");
        assertNotEquals(0, id);
        // The name matches regardless of case; an unknown name or an empty type gives 0.
        assertEquals(id, ResourceIdUtils.getResourceId(context, "string", "DFU_Status_Error"));
        assertEquals(0, ResourceIdUtils.getResourceId(context, "string", "no_such_name"));
        assertEquals(0, ResourceIdUtils.getResourceId(context, "", "dfu_status_error"));
    }
}
