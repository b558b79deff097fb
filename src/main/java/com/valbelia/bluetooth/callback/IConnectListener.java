/*
 * Listener through which the Bluetooth layer reports scan results, connection state changes, the
 * connected device and raw bytes from the watch.
 */
package com.valbelia.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;

/**
 * What an app hears of scanning and of its watch. States: 2 connecting, 3 connected,
 * 4 disconnected.
 */
public interface IConnectListener {
    void onConnectState(int state);

    void onConnectDevice(BluetoothDevice device);

    void onScanDevice(BluetoothLeDevice device);

    /**
     * Bytes from the watch: replies to commands and what it sends on its own.
     */
    void onCommand_d2a(byte[] data);
}
