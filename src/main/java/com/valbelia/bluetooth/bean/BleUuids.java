/*
 * Constants only: every library UUID comes from uuid, which drops a 16-bit code into one fixed
 * 128-bit pattern. The constants are grouped as advertised services by watch type, a proxy
 * service, and GATT services with their notify and write characteristic pairs.
 */
package com.valbelia.bluetooth.bean;

import java.util.UUID;

/**
 * The UUIDs the library looks for in advertisements and GATT services. Apart from the client
 * characteristic configuration descriptor, which the Bluetooth specification assigns, these values
 * are the library's own choice: one 128-bit base, told apart by the 16 bits after its first group.
 */
public class BleUuids {
    private static UUID uuid(int value) {
        // %04x writes the code as four lowercase, zero-padded hex digits, so 0x0100 gives 0100 and
        // 0x1101 gives 1101; fromString then parses the full string.
        return UUID.fromString(String.format("5a6b%04x-2c1d-4e3f-8a9b-0c1d2e3f4a5b", value));
    }

    // advertised services of a BLE (type 1) watch
    public static final UUID BLE_PRIMARY_SERVICE = uuid(0x0100);
    public static final UUID BLE_SERVICE = uuid(0x0101);
    public static final UUID BLE_SECONDARY_SERVICE = uuid(0x0102);
    public static final UUID BLE_EXTRA_SERVICE = uuid(0x0103);

    // advertised services of a MediaTek wearable (type 2) watch
    public static final UUID WEARABLE_SERVICE = uuid(0x0200);
    public static final UUID WEARABLE_SECONDARY_SERVICE = uuid(0x0201);
    public static final UUID WEARABLE_EXTRA_SERVICE = uuid(0x0202);

    // advertised by a proxy that carries the watch's address in its manufacturer data
    public static final UUID PROXY_ADDRESS_SERVICE = uuid(0x0300);

    // GATT services that carry the FunDo frames, each with its notify and write characteristics
    public static final UUID SERVICE_UUID = uuid(0x1000);
    public static final UUID ALT_SERVICE_UUID = uuid(0x1001);
    public static final UUID OTHER_SERVICE_UUID = uuid(0x1002);
    public static final UUID EXT_SERVICE_UUID = uuid(0x1003);

    public static final UUID NOTIFY_UUID = uuid(0x1100);
    public static final UUID WRITE_UUID = uuid(0x1101);
    public static final UUID ALT_NOTIFY_UUID = uuid(0x1110);
    public static final UUID ALT_WRITE_UUID = uuid(0x1111);
    public static final UUID EXT_NOTIFY_UUID = uuid(0x1120);
    public static final UUID EXT_WRITE_UUID = uuid(0x1121);

    /**
     * Written out in full rather than through uuid, because it sits on the Bluetooth base UUID
     * rather than the library's pattern.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
