/*
 * Stand-in for MediaTek's wearable SDK, which no registry serves: only what this library calls.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;

/**
 * Hears the wearable link's state changes (see WearableManager's STATE_ values).
 */
public interface WearableListener {
    void onConnectChange(int oldState, int newState);

    void onDeviceChange(BluetoothDevice device);

    void onDeviceScan(BluetoothDevice device);

    void onModeSwitch(int mode);
}
