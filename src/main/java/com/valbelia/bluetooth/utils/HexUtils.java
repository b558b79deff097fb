/*
 * Converts between bytes and text. It provides lower-case hex encoding, hex decoding that skips
 * spaces, a UTF-8 decoder that writes undecodable bytes as \xHH, unescapeHex to turn \xHH back
 * into bytes, and searches for a single byte or a byte sequence. All methods are static and keep
 * no state. hexDigitChar and hexValue are the digit conversions that the encoders and decoders
 * share. The sequence search hands one-byte tokens to the single-byte indexOf.
 */
package com.valbelia.bluetooth.utils;

import java.util.Arrays;

public class HexUtils {
    private static final byte[] HEX_CHARS = "0123456789abcdef".getBytes();

    public static byte hexDigitChar(int v) {
        // The mask keeps only the low four bits, so any int maps to one of the 16 digits; 0x3c
        // gives 'c'.
        return HEX_CHARS[v & 0xf];
    }

    public static byte[] encodeHex(byte[] srcBuf, int srcOff, int srcLen) {
        if (srcBuf == null) {
            return null;
        }

        // Two output bytes per input byte. srcOff + srcLen must lie within srcBuf, or the loop
        // throws ArrayIndexOutOfBoundsException.
        byte[] result = new byte[srcLen * 2];
        for (int i = 0; i < srcLen; i++) {
            // High nibble first: byte 0xA7 gives 'a' then '7'. Masking with 0xf0 before the shift
            // keeps the sign bits of a negative byte out of the result.
            result[(i * 2)] = hexDigitChar((srcBuf[srcOff + i] & 0xf0) >> 4);
            result[(i * 2) + 1] = hexDigitChar(srcBuf[srcOff + i] & 0xf);
        }
        return result;
    }

    public static byte[] encodeHex(byte[] srcBuf) {
        if (srcBuf == null) {
            return null;
        }

        return encodeHex(srcBuf, 0, srcBuf.length);
    }

    public static String encodeHexString(byte[] srcBuf, int srcOff, int srcLen) {
        // Unlike the one-argument form, a null srcBuf makes new String throw NullPointerException
        // here.
        return new String(encodeHex(srcBuf, srcOff, srcLen));
    }

    public static String encodeHexString(byte[] srcBuf) {
        byte[] buf = encodeHex(srcBuf);

        return buf == null ? null : new String(buf);
    }

    public static boolean isHexString(String str) {
        // Spaces and tabs anywhere are ignored and only the digit count must be even. So "a b"
        // passes, "abc" fails, and an empty or blank string passes. A null str throws on trim.
        String s = str.trim();
        int len = 0;

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case ' ':
                case '\t':
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                    len++;
                    break;
                default:
                    return false;
            }
        }
        if ((len & 0x1) != 0) {
            return false;
        }
        return true;
    }

    public static byte[] decodeHex(String hexString) {
        // Sized for a string with no spaces; spaces only leave unused slots at the end, which the
        // final copy trims.
        byte[] bytes = new byte[hexString.length() / 2];
        int byteIndex = 0;
        boolean secondNibble = false;
        try {
            for (int i = 0; i < hexString.length(); i++) {
                char c = hexString.charAt(i);
                if (c == ' ') {
                    continue;
                }

                // hexValue throws on a non-hex char and the empty catch swallows it, so decoding
                // stops there and keeps only completed bytes. A trailing odd digit is also
                // dropped: "abc" overflows the one-byte array on 'c' and returns {0xab}.
                int nibble = hexValue(c);

                if (secondNibble) {
                    bytes[byteIndex++] |= nibble;
                } else {
                    // Stores the high nibble; the next digit ORs in the low bits and advances
                    // byteIndex, so "1f" gives 0x1f.
                    bytes[byteIndex] = (byte) (nibble << 4);
                }

                secondNibble = !secondNibble;
            }
        } catch (Exception e) {
        }
        if (bytes.length != byteIndex) {
            bytes = Arrays.copyOf(bytes, byteIndex);
        }

        return bytes;
    }

    public static String decodeUtf8(byte[] data, int offset, int length) {
        if (data == null) {
            return null;
        }

        StringBuilder s = new StringBuilder();

        // The label lets an invalid lead or continuation byte jump straight to the next input
        // byte.
        nextByte:
        for(int index = offset, last = offset + length; index < last; ) {
            byte c = data[index++];
            if ((c & 0x80) == 0) {
                appendEscaped(s, c);

            } else {
                int extra;
                // The lead byte's run of one bits gives the number of continuation bytes, up to
                // five; 0xE2 gives extra = 2.
                if ((c & 0xE0) == 0xC0) {
                    extra = 1;
                } else if ((c & 0xF0) == 0xE0) {
                    extra = 2;
                } else if ((c & 0xF8) == 0xF0) {
                    extra = 3;
                } else if ((c & 0xFC) == 0xF8) {
                    extra = 4;
                } else if ((c & 0xFE) == 0xFC) {
                    extra = 5;
                } else {
                    // A continuation byte (10xxxxxx), 0xFE or 0xFF in lead position is escaped on
                    // its own.
                    appendEscaped(s, c);
                    continue nextByte;
                }

                // A sequence cut short by the end of the range escapes only the lead byte, and the
                // bytes after it are then read as new leads.
                if (index + extra > last) {
                    appendEscaped(s, c);
                    continue nextByte;
                }

                // Keeps the lead's payload bits: mask 0x1F for one extra byte, 0x0F for two, 0x07
                // for three, and so on.
                int uc = c & (0x1F >> (extra - 1));
                for (int num = 0; num < extra; num++) {
                    byte b = data[index + num];
                    if ((b & 0xC0) != 0x80) {
                        appendEscaped(s, c);
                        continue nextByte;
                    }
                    // Example: E2 82 AC gives ((0x2 << 6 | 0x02) << 6) | 0x2C = 0x20AC.
                    uc = (uc << 6) | (b & 0x3F);
                }

                // A surrogate value is appended as a lone char only when it came from a three-byte
                // sequence (extra 2). Longer encodings of the same value are escaped.
                if ((extra != 2) && (uc >= 0xD800) && (uc <= 0xDFFF)) {
                    appendEscaped(s, c);

                } else if (uc > 0x10FFFF) {
                    appendEscaped(s, c);

                } else {
                    if (uc < 0x10000) {
                        s.append((char) uc);
                    } else {
                        // Values above 0xFFFF become a UTF-16 pair. U+1F600 leaves 0xF600 after
                        // the subtraction, so w1 = 0xD800|0x3D = 0xD83D and w2 = 0xDC00|0x200 =
                        // 0xDE00.
                        uc -= 0x10000;
                        int w1 = 0xD800 | ((uc >> 10) & 0xFFFF);
                        int w2 = 0xDC00 | (uc & 0x3FF);
                        s.append((char) w1);
                        s.append((char) w2);
                    }

                    // Only a fully decoded character consumes its continuation bytes; every escape
                    // path leaves index just past the lead byte.
                    index += extra;
                }
            }
        }
        return s.toString();
    }

    private static void appendEscaped(StringBuilder builder, byte b) {
        // Printable ASCII 0x20..0x7E is kept, with a backslash doubled. Negative bytes fail the
        // lower bound, so everything else becomes \x plus two lower-case digits: 0x0A gives "\x0a"
        // and 0xC3 gives "\xc3".
        if ((b >= 0x20) && (b <= 0x7E)) {
            if (b == '\\') {
                builder.append('\\');
            }
            builder.appendCodePoint(b);
        } else {
            builder.append("\\x");
            builder.append((char) hexDigitChar((b & 0xf0) >> 4));
            builder.append((char) hexDigitChar(b & 0xf));
        }
    }

    public static String decodeUtf8(byte[] data) {
        return decodeUtf8(data, 0, data.length);
    }

    public static byte[] unescapeHex(String s) {
        int left = 0;
        // getBytes uses the platform default charset, and the resulting array doubles as the
        // output buffer.
        byte[] bytes = s.getBytes();
        byte c;
        int right = 0;
        int last = bytes.length;
        while (right < last) {
            c = bytes[(right++)];
            if (c == '\\') {
                // "\xHH" becomes one byte; any other backslash is dropped
                if ((right + 3 <= last) && (bytes[right] == 'x')) {
                    try {
                        // Four input bytes become one output byte, so left never passes right and
                        // in-place writes never overwrite unread input.
                        // The value is read before left moves, so a bad digit writes nothing.
                        byte value = (byte) ((hexValue(bytes[(right + 1)]) << 4) | hexValue(bytes[(right + 2)]));
                        bytes[(left++)] = value;
                        right += 3;
                    } catch (NumberFormatException e) {
                    }
                }
                // After a bad digit, right still points at the 'x', so "\xZZ" yields the plain
                // bytes "xZZ". A "\x4" at the very end loses only the backslash.
                continue;
            }
            bytes[(left++)] = c;
        }
        // left is the count of output bytes written.
        return Arrays.copyOfRange(bytes, 0, left);
    }

    public static boolean isHexChar(int c) {
        switch (c) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                return true;
            default:
                return false;
        }
    }

    /**
     * Digits map by offset from '0', 'A' or 'a', so 'C' and 'c' both give 12. Any other char
     * throws; decodeHex catches it and stops, and unescapeHex catches it and skips the escape.
     */
    public static int hexValue(int c) throws NumberFormatException {
        switch (c) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return c - '0';
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
                return c - 'A' + 10;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                return c - 'a' + 10;
        }
        throw new NumberFormatException("Invalid hex char: \"" + (char) c + "\"");
    }

    public static int indexOf(byte[] buf, byte b) {
        // Needs a non-null buf, since buf.length is read here before the full overload's null
        // check.
        return indexOf(buf, 0, buf.length, b);
    }

    public static int indexOf(byte[] buf, int start, byte b) {
        return indexOf(buf, start, buf.length, b);
    }

    public static int indexOf(byte[] buf, int start, int len, byte b) {
        // start and len must be non-negative. A range running past the end is cut at buf.length,
        // and a start at or past the end returns -1.
        if ((buf == null) || (start >= buf.length)) {
            return -1;
        }
        int last = start + len;
        if (start + len > buf.length) {
            last = buf.length;
        }
        for (int i = start; i != last; i++) {
            if (buf[i] == b) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(byte[] buf, byte[] token) {
        return indexOf(buf, 0, buf.length, token);
    }

    public static int indexOf(byte[] buf, int start, byte[] token) {
        return indexOf(buf, start, buf.length, token);
    }

    public static int indexOf(byte[] buf, int start, int len, byte[] token) {
        if ((buf == null) || (token == null) || (start >= buf.length)) {
            return -1;
        }

        // last here is a remaining length, not an end index: len cut to the bytes between start
        // and the end of buf.
        int last = len + start > buf.length ? buf.length - start : len;
        int tokenLength = token.length;
        // An empty token, an empty range or a token longer than the range gives -1.
        if ((last <= 0) || (tokenLength <= 0) || (last < tokenLength)) {
            return -1;
        }

        if (tokenLength == 1) {
            // Passes last as the length, so the single-byte search stays within the same range.
            return indexOf(buf, start, last, token[0]);
        }

        // Boyer-Moore-Horspool skip table
        int[] skipTable = new int[256];
        // Bytes absent from the token, and the token's last byte unless it also appears earlier,
        // shift the window by the full token length.
        for (int i = 0; i <= 255; i++) {
            skipTable[i] = tokenLength;
        }
        int j = tokenLength - 1;
        // Each byte except the last maps to its distance from the token's end, and later
        // occurrences overwrite earlier ones. For token "abca" the table is a→3, b→2, c→1, and
        // every other byte is 4.
        for (int i = 0; i < j; i++) {
            skipTable[(token[i] & 0xff)] = (j - i);
        }
        int idx = start;
        while (last >= tokenLength) {
            // Compares from the token's last byte backward; reaching j == 0 with every byte equal
            // means a match at idx.
            for (j = tokenLength - 1; buf[(idx + j)] == token[j]; j--) {
                if (j == 0) {
                    return idx;
                }
            }
            // The shift is chosen by the buffer byte under the token's last position. last shrinks
            // by the same amount, so the window never runs past the searched range.
            last -= skipTable[(buf[(idx + tokenLength - 1)] & 0xFF)];
            idx += skipTable[(buf[(idx + tokenLength - 1)] & 0xFF)];
        }
        return -1;
    }
}
