/*
 * A singleton client that turns on notifications for the pedometer data characteristic once the
 * base class reports readiness. It passes each notified value, as raw bytes, to the one registered
 * listener. The listener field is guarded by the instance lock and is called outside it.
 */
package com.mediatek.leprofiles.pdms;

import android.bluetooth.BluetoothGattCharacteristic;

import com.mediatek.leprofiles.LeClient;
import com.mediatek.leprofiles.LeUuids;

/**
 * Pedometer client: hears the notifications of the watch's pedometer characteristic, on the
 * library's own UUID.
 */
public class PDMSClientProxy extends LeClient {
    private static PDMSClientProxy instance;

    private PDMSListener listener;

    public static synchronized PDMSClientProxy getInstance() {
        if (instance == null) {
            instance = new PDMSClientProxy();
        }
        return instance;
    }

    public synchronized void registerPDMSListener(PDMSListener listener) {
        this.listener = listener;
    }

    public synchronized void unregisterPDMSListener() {
        listener = null;
    }

    @Override
    protected void onReady() {
        enableNotification(LeUuids.PEDOMETER_SERVICE, LeUuids.PEDOMETER_DATA);
    }

    @Override
    protected void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Values from other characteristics, and null values, are ignored.
        if (!LeUuids.PEDOMETER_DATA.equals(characteristic.getUuid()) || value == null) {
            return;
        }
        PDMSListener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) {
            // The listener gets its own copy, so changing that copy cannot alter the array passed
            // in.
            l.onPDMSDataChanged(value.clone());
        }
    }
}
