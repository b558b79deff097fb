/*
 * Holds the UUID constants that the profile servers and clients use. The 16-bit assigned numbers
 * are widened into full UUIDs by fromShort, and the time format and pedometer services have fixed
 * 128-bit UUIDs.
 */
package com.mediatek.leprofiles;

import java.util.UUID;

/**
 * Bluetooth SIG assigned numbers of the LE profiles, and the library's own UUIDs for the two
 * services the specification has none for.
 */
public final class LeUuids {
    /**
     * Pads the value to eight hex digits and appends the Bluetooth base UUID; for example, 0x1802
     * gives 00001802-0000-1000-8000-00805f9b34fb.
     */
    public static UUID fromShort(int value) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", value));
    }

    public static final UUID IMMEDIATE_ALERT_SERVICE = fromShort(0x1802);
    public static final UUID LINK_LOSS_SERVICE = fromShort(0x1803);
    public static final UUID CURRENT_TIME_SERVICE = fromShort(0x1805);
    public static final UUID HEART_RATE_SERVICE = fromShort(0x180D);
    public static final UUID BATTERY_SERVICE = fromShort(0x180F);
    public static final UUID ALERT_NOTIFICATION_SERVICE = fromShort(0x1811);

    public static final UUID ALERT_LEVEL = fromShort(0x2A06);
    public static final UUID BATTERY_LEVEL = fromShort(0x2A19);
    public static final UUID CURRENT_TIME = fromShort(0x2A2B);
    public static final UUID HEART_RATE_MEASUREMENT = fromShort(0x2A37);
    public static final UUID ALERT_NOTIFICATION_CONTROL_POINT = fromShort(0x2A44);
    public static final UUID UNREAD_ALERT_STATUS = fromShort(0x2A45);
    public static final UUID NEW_ALERT = fromShort(0x2A46);
    public static final UUID SUPPORTED_NEW_ALERT_CATEGORY = fromShort(0x2A47);
    public static final UUID SUPPORTED_UNREAD_ALERT_CATEGORY = fromShort(0x2A48);

    /**
     * Writing ENABLE_NOTIFICATION_VALUE to this descriptor is how LeClient turns notifications on
     * and how AnpGattServerProxy tells that they are on.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = fromShort(0x2902);

    // the library's choice: the phone's 12/24-hour setting
    public static final UUID TIME_FORMAT_SERVICE = UUID.fromString("7d2e0100-4b1a-4c6f-9e3d-2a5b8c1f0e47");
    public static final UUID TIME_FORMAT = UUID.fromString("7d2e0101-4b1a-4c6f-9e3d-2a5b8c1f0e47");

    // the library's choice: the watch's pedometer data
    public static final UUID PEDOMETER_SERVICE = UUID.fromString("7d2e0200-4b1a-4c6f-9e3d-2a5b8c1f0e47");
    public static final UUID PEDOMETER_DATA = UUID.fromString("7d2e0201-4b1a-4c6f-9e3d-2a5b8c1f0e47");

    /**
     * Private, so the class is never instantiated.
     */
    private LeUuids() {
    }
}
