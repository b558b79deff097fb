/*
 * Keeps a single battery client. Its onReady queues a Battery Level read and then the notification
 * setup, and it forwards each Battery Level value, read or notified, to the one registered
 * listener.
 */
package com.mediatek.leprofiles.bas;

import android.bluetooth.BluetoothGattCharacteristic;

import com.mediatek.leprofiles.LeClient;
import com.mediatek.leprofiles.LeUuids;

/**
 * Battery client: reads the watch's Battery Level and hears its notifications.
 */
public class BasGattClientProxy extends LeClient {
    private static BasGattClientProxy instance;

    private BatteryChangeListener listener;

    public static synchronized BasGattClientProxy getInstance() {
        if (instance == null) {
            instance = new BasGattClientProxy();
        }
        return instance;
    }

    /**
     * The listener hears the level at once when the watch is there, and each change after.
     */
    public void registerBatteryChangeListener(BatteryChangeListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
        // Nothing is read here before the services are known; onReady will read once they are.
        if (isReady()) {
            read(LeUuids.BATTERY_SERVICE, LeUuids.BATTERY_LEVEL);
        }
    }

    public synchronized void unregisterBatteryChangeListener() {
        listener = null;
    }

    @Override
    protected void onReady() {
        read(LeUuids.BATTERY_SERVICE, LeUuids.BATTERY_LEVEL);
        enableNotification(LeUuids.BATTERY_SERVICE, LeUuids.BATTERY_LEVEL);
    }

    @Override
    protected void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Values of other characteristics reach every client too, so they are filtered out here,
        // along with empty values.
        if (!LeUuids.BATTERY_LEVEL.equals(characteristic.getUuid()) || value == null || value.length < 1) {
            return;
        }
        BatteryChangeListener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) {
            // The first byte is read unsigned, so 0x64 gives 100; the listener is called outside
            // the lock.
            l.onBatteryLevelChanged(value[0] & 0xFF);
        }
    }
}
