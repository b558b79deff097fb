/*
 * Runnable that fires when a disconnect does not finish in time; running it logs the device and
 * hands itself and the gatt to GattConnection.onDisconnectTimeout.
 */
package com.valbelia.bluetooth.conn;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

/**
 * 断开设备超时任务
 *
 */

class DisconnectTimeoutTask implements Runnable
{

    private static final String TAG = DisconnectTimeoutTask.class.getSimpleName();

    /**
     * Evaluated left to right as 3000 / 2 = 1500 ms; written as 3 / 2 * 1000, integer division
     * would give 1000.
     */
    static final long TIMEOUT_MS = 3 * 1000 / 2;

    private GattConnection connection;

    private BluetoothGatt gatt;

    DisconnectTimeoutTask(GattConnection connection, BluetoothGatt gatt)
    {
        this.connection = connection;
        this.gatt = gatt;
    }

    @Override
    public void run()
    {
        Log.i(TAG, "disconnect " + gatt.getDevice() + ": timeout");
        connection.onDisconnectTimeout(this, gatt);
    }
}
