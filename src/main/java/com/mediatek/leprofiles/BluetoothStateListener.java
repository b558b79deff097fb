/*
 * Two callbacks for Bluetooth turning on or off; LeInitThread sets one.
 */
package com.mediatek.leprofiles;

/**
 * Hears LocalBluetoothLEManager.onBluetoothStatusChange.
 */
public interface BluetoothStateListener {
    void onBluetoothOn();

    void onBluetoothOff();
}
