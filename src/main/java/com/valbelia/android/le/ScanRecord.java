/*
 * Parses raw advertising bytes into service UUIDs, manufacturer data keyed by company id, and a
 * local name. parseFromBytes walks the AD structures in one pass and sends each UUID list to
 * parseServiceUuids with the UUID width its type implies; the getters only return what was parsed.
 * Unknown types are skipped. A structure whose declared length overruns the array makes the whole
 * result null rather than partial.
 */
package com.valbelia.android.le;

import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An advertisement's AD structures: each is a length byte, a type byte and length - 1 bytes of
 * data. A length of 0 ends the record.
 */
public final class ScanRecord {
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * 16- and 32-bit UUIDs stand for 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805f9b34fbL;

    @Nullable
    private final List<ParcelUuid> serviceUuids;
    /**
     * Never null: when no manufacturer data was advertised it is an empty array, so lookups give
     * null.
     */
    private final SparseArray<byte[]> manufacturerSpecificData;
    @Nullable
    private final String deviceName;

    private ScanRecord(@Nullable List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData, @Nullable String deviceName) {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.deviceName = deviceName;
    }

    /**
     * The advertised service UUIDs, or null when none were advertised.
     */
    @Nullable
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * The manufacturer data advertised under a company id, or null.
     */
    @Nullable
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        // A later structure with the same id replaces the earlier one's data.
        return manufacturerSpecificData.get(manufacturerId);
    }

    @Nullable
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Parses an advertisement, or gives null for one that runs past its end.
     */
    @Nullable
    public static ScanRecord parseFromBytes(@Nullable byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        int currentPos = 0;
        // UUIDs from every list structure collect here in order of appearance, duplicates
        // included.
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        String localName = null;

        while (currentPos < scanRecord.length) {
            // currentPos now points at the type byte; the type byte and the data together make up
            // length bytes.
            int length = scanRecord[currentPos++] & 0xFF;
            // A zero length ends parsing, so padding zeros after the last structure are ignored.
            if (length == 0) {
                break;
            }
            // For example, the bytes 05 FF 00 give length 5 starting from position 1, which needs
            // 6 bytes in a 3-byte record, so the whole parse fails.
            if (currentPos + length > scanRecord.length) {
                return null;
            }
            int dataLength = length - 1;
            int fieldType = scanRecord[currentPos] & 0xFF;
            int dataPos = currentPos + 1;
            switch (fieldType) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    parseServiceUuids(scanRecord, dataPos, dataLength, 2, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    parseServiceUuids(scanRecord, dataPos, dataLength, 4, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    parseServiceUuids(scanRecord, dataPos, dataLength, 16, serviceUuids);
                    break;
                case DATA_TYPE_LOCAL_NAME_SHORT:
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    // A later name structure, short or complete, overrides an earlier one; a
                    // length of 1 gives an empty name.
                    localName = new String(scanRecord, dataPos, dataLength, StandardCharsets.UTF_8);
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // Manufacturer data shorter than the two id bytes is skipped.
                    if (dataLength >= 2) {
                        // the company id comes first, least significant byte first
                        int manufacturerId = ((scanRecord[dataPos + 1] & 0xFF) << 8) | (scanRecord[dataPos] & 0xFF);
                        // For example, the data 34 12 AA stores {AA} under id 0x1234.
                        byte[] data = new byte[dataLength - 2];
                        System.arraycopy(scanRecord, dataPos + 2, data, 0, data.length);
                        manufacturerData.put(manufacturerId, data);
                    }
                    break;
                default:
                    break;
            }
            // Steps over the type and data bytes, landing on the next length byte.
            currentPos += length;
        }

        // An empty UUID list is reported as null, so callers can tell "none advertised" apart from
        // a list.
        return new ScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData, localName);
    }

    /**
     * UUIDs in an advertisement are little-endian.
     */
    private static void parseServiceUuids(byte[] scanRecord, int offset, int dataLength, int uuidLength, List<ParcelUuid> serviceUuids) {
        // Only whole UUIDs are read: with a 16-bit width and 3 data bytes, one UUID is taken and
        // the last byte is ignored.
        for (int pos = offset; pos + uuidLength <= offset + dataLength; pos += uuidLength) {
            UUID uuid;
            if (uuidLength == 16) {
                long lsb = 0;
                long msb = 0;
                // The bytes are shifted in from the top down, so the first byte ends up least
                // significant in lsb and byte 8 least significant in msb. This reverses the
                // advertised order into UUID order.
                for (int i = 7; i >= 0; i--) {
                    lsb = (lsb << 8) | (scanRecord[pos + i] & 0xFF);
                    msb = (msb << 8) | (scanRecord[pos + 8 + i] & 0xFF);
                }
                uuid = new UUID(msb, lsb);
            } else {
                long value = 0;
                for (int i = uuidLength - 1; i >= 0; i--) {
                    value = (value << 8) | (scanRecord[pos + i] & 0xFF);
                }
                // The short value fills the top 32 bits of the base UUID: 16-bit 0x180D gives msb
                // 0x0000180D00001000, which is 0000180d-0000-1000-8000-00805f9b34fb.
                uuid = new UUID(BASE_UUID_MSB | (value << 32), BASE_UUID_LSB);
            }
            serviceUuids.add(new ParcelUuid(uuid));
        }
    }
}
