/*
 * Builds an Alert Notification service whose supported-category characteristics report categories
 * 0 to 9, and handles the watch's writes to the control point. controlPoint decodes a command byte
 * and a category byte, then either updates the masks of enabled new and unread categories or sends
 * status notifications for the enabled categories. Writes to any other characteristic fall back to
 * LeServer's refusal. Notifications go out only when the watch has written the enable value to the
 * characteristic's configuration descriptor.
 */
package com.mediatek.leprofiles.anp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.mediatek.leprofiles.LeServer;
import com.mediatek.leprofiles.LeUuids;

import java.util.Arrays;
import java.util.UUID;

/**
 * Alert Notification server on the phone. The watch enables and disables the categories it wants
 * through the control point, and asks for their status at once; the phone raises no alerts of its
 * own, so each status it sends carries a count of 0.
 */
public class AnpGattServerProxy extends LeServer {
    public static final int COMMAND_ENABLE_NEW = 0;
    public static final int COMMAND_ENABLE_UNREAD = 1;
    public static final int COMMAND_DISABLE_NEW = 2;
    public static final int COMMAND_DISABLE_UNREAD = 3;
    public static final int COMMAND_NOTIFY_NEW = 4;
    public static final int COMMAND_NOTIFY_UNREAD = 5;

    public static final int CATEGORY_ALL = 0xFF;
    /**
     * Categories 0 (simple alert) to 9 (instant message).
     */
    private static final int CATEGORY_COUNT = 10;
    /**
     * The ten low bits set: 0x3FF.
     */
    private static final int SUPPORTED_CATEGORIES = (1 << CATEGORY_COUNT) - 1;

    /**
     * The specification's error for a command or category the server does not take.
     */
    public static final int ERROR_COMMAND_NOT_SUPPORTED = 0xA0;

    private static AnpGattServerProxy instance;

    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic newAlert;
    private final BluetoothGattCharacteristic unreadAlertStatus;
    /**
     * Bit n set means category n is enabled for new alerts, and enabledUnread does the same for
     * unread status. Both start at 0.
     */
    private int enabledNew;
    private int enabledUnread;

    private AnpGattServerProxy() {
        service = new BluetoothGattService(LeUuids.ALERT_NOTIFICATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // A little-endian bit mask, 0x3FF giving bytes 0xFF and 0x03, shared by both
        // supported-category characteristics.
        byte[] supported = {(byte) (SUPPORTED_CATEGORIES & 0xFF), (byte) (SUPPORTED_CATEGORIES >> 8)};
        service.addCharacteristic(readable(LeUuids.SUPPORTED_NEW_ALERT_CATEGORY, supported));
        newAlert = notifying(LeUuids.NEW_ALERT);
        service.addCharacteristic(newAlert);
        service.addCharacteristic(readable(LeUuids.SUPPORTED_UNREAD_ALERT_CATEGORY, supported));
        unreadAlertStatus = notifying(LeUuids.UNREAD_ALERT_STATUS);
        service.addCharacteristic(unreadAlertStatus);
        service.addCharacteristic(new BluetoothGattCharacteristic(LeUuids.ALERT_NOTIFICATION_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        // Notify-only, with no permissions of its own; the configuration descriptor is readable
        // and writable so the watch can turn notifications on.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(LeUuids.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    public static synchronized AnpGattServerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new AnpGattServerProxy();
        }
        return instance;
    }

    @Override
    public BluetoothGattService getService() {
        return service;
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // A write to any other characteristic gets LeServer's write-not-permitted answer.
        if (!LeUuids.ALERT_NOTIFICATION_CONTROL_POINT.equals(characteristic.getUuid())) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            return;
        }
        // The written bytes are echoed back in the response, with status 0xA0 when the command or
        // category was rejected.
        int status = controlPoint(device, value) ? BluetoothGatt.GATT_SUCCESS : ERROR_COMMAND_NOT_SUPPORTED;
        if (responseNeeded) {
            sendResponse(device, requestId, status, offset, value);
        }
    }

    private synchronized boolean controlPoint(BluetoothDevice device, byte[] value) {
        // Byte 0 is the command and byte 1 the category; shorter writes are rejected.
        if (value == null || value.length < 2) {
            return false;
        }
        int category = value[1] & 0xFF;
        int mask;
        // Example: category 0xFF selects all ten bits, category 3 selects 0x08, and 10 to 254 are
        // rejected.
        if (category == CATEGORY_ALL) {
            mask = SUPPORTED_CATEGORIES;
        } else if (category < CATEGORY_COUNT) {
            mask = 1 << category;
        } else {
            return false;
        }
        // Commands 0 to 3 change the masks and send nothing. Commands 4 and 5 send for the bits
        // that are both in the mask and enabled.
        switch (value[0] & 0xFF) {
            case COMMAND_ENABLE_NEW:
                enabledNew |= mask;
                return true;
            case COMMAND_ENABLE_UNREAD:
                enabledUnread |= mask;
                return true;
            case COMMAND_DISABLE_NEW:
                enabledNew &= ~mask;
                return true;
            case COMMAND_DISABLE_UNREAD:
                enabledUnread &= ~mask;
                return true;
            case COMMAND_NOTIFY_NEW:
                // Example: after writes {0, 3} and {0, 5}, enabledNew is 0x28. A write of {4,
                // 0xFF} then gives 0x3FF & 0x28 = 0x28, which sends two notifications, {3, 0} then
                // {5, 0}.
                sendStatus(device, newAlert, enabledNew & mask);
                return true;
            case COMMAND_NOTIFY_UNREAD:
                sendStatus(device, unreadAlertStatus, enabledUnread & mask);
                return true;
            default:
                return false;
        }
    }

    /**
     * One notification per enabled category: the category id and its count.
     */
    private void sendStatus(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int categories) {
        BluetoothGattDescriptor config = characteristic.getDescriptor(LeUuids.CLIENT_CHARACTERISTIC_CONFIG);
        // All clients share the descriptor value, so whichever client wrote it last decides. A
        // null or any other value sends nothing.
        if (!Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        for (int category = 0; category < CATEGORY_COUNT; category++) {
            if ((categories & (1 << category)) != 0) {
                notifyValue(device, characteristic, new byte[]{(byte) category, 0});
            }
        }
    }
}
