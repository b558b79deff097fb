/*
 * Runnable that fires when a connection attempt takes too long; running it logs a warning naming
 * the device and hands both itself and the gatt to GattConnection.onConnectTimeout.
 */
package com.valbelia.bluetooth.conn;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

/**
 * 连接设备超时任务
 */
class ConnectTimeoutTask implements Runnable
{

    private static final String TAG = ConnectTimeoutTask.class.getSimpleName();

    /**
     * 20 seconds, in milliseconds.
     */
    static final long TIMEOUT_MS = 20 * 1000;

    private GattConnection connection;

    private BluetoothGatt gatt;

    ConnectTimeoutTask(GattConnection connection, BluetoothGatt gatt)
    {
        this.connection = connection;
        this.gatt = gatt;
    }

    @Override
    public void run()
    {
        Log.w(TAG, "connect " + gatt.getDevice() + ": timeout");
        connection.onConnectTimeout(this, gatt);
    }
}
