/*
 * Static helpers that read and write unsigned 16-bit big-endian values in byte arrays.
 */
package com.valbelia.bluetooth.utils;

/**
 * Byte helpers for the frame formats; multi-byte values are big-endian.
 */
public class ByteUtils {

    public static class ByteArrayReader {

        public static int readUInt16(byte[] bytes, int offset) {
            // Masking with 0xFF stops sign extension. For example, bytes 0x01 0xF4 read as 500
            // rather than a negative number.
            return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
        }

        public static void writeUInt16(byte[] bytes, int offset, int value) {
            // Only the low 16 bits of value are written, and offset + 1 must lie inside the array.
            bytes[offset] = (byte) ((value >> 8) & 0xFF);
            bytes[offset + 1] = (byte) (value & 0xFF);
        }

        /**
         * The 16-bit value at offset, such as the flash id of a handshake reply.
         */
        public static int readValue(byte[] bytes, int offset) {
            return readUInt16(bytes, offset);
        }
    }
}
