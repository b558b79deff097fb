/*
 * A singleton client that turns on Heart Rate Measurement notifications when the base class
 * reports the link ready. It decodes each notification into beats per minute for the one
 * registered listener. Registering replaces any previous listener, and the listener field is
 * guarded by the instance lock but called outside it.
 */
package com.mediatek.leprofiles.hr;

import android.bluetooth.BluetoothGattCharacteristic;

import com.mediatek.leprofiles.LeClient;
import com.mediatek.leprofiles.LeUuids;

/**
 * Heart rate client: hears the watch's Heart Rate Measurement notifications.
 */
public class HeartRateClientProxy extends LeClient {
    private static HeartRateClientProxy instance;

    private HRListener listener;

    public static synchronized HeartRateClientProxy getInstance() {
        if (instance == null) {
            instance = new HeartRateClientProxy();
        }
        return instance;
    }

    public synchronized void registerHRListener(HRListener listener) {
        this.listener = listener;
    }

    public synchronized void unregisterHRListener() {
        listener = null;
    }

    @Override
    protected void onReady() {
        enableNotification(LeUuids.HEART_RATE_SERVICE, LeUuids.HEART_RATE_MEASUREMENT);
    }

    @Override
    protected void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!LeUuids.HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            return;
        }
        int heartRate = parse(value);
        HRListener l;
        synchronized (this) {
            l = listener;
        }
        // Malformed measurements, which parse as -1, are dropped without telling the listener.
        if (heartRate >= 0 && l != null) {
            l.onHeartRateChanged(heartRate);
        }
    }

    /**
     * Bit 0 of the flags says whether the value is 8 bits or 16 bits (little-endian); -1 for a
     * measurement too short for its format.
     */
    static int parse(byte[] value) {
        if (value == null || value.length < 2) {
            return -1;
        }
        // For example, flags 0x00 followed by the byte 72 gives 72.
        if ((value[0] & 0x01) == 0) {
            return value[1] & 0xFF;
        }
        if (value.length < 3) {
            return -1;
        }
        // For example, flags 0x01 followed by 0x2C and 0x01 gives 0x012C, which is 300.
        return (value[1] & 0xFF) | ((value[2] & 0xFF) << 8);
    }
}
