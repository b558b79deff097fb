/*
 * Runnable that fires when service discovery runs past its limit; running it logs a warning with
 * the device and hands itself and the gatt to GattConnection.onDiscoverTimeout.
 */
package com.valbelia.bluetooth.conn;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

/**
 * 服务发现超时任务，连接成功之后，获取设备的服务特征
 */

class DiscoverTimeoutTask implements Runnable
{

    private static final String TAG = DiscoverTimeoutTask.class.getSimpleName();

    /**
     * Five seconds, in milliseconds.
     */
    static final long TIMEOUT_MS = 5 * 1000;

    private GattConnection connection;

    private BluetoothGatt gatt;

    DiscoverTimeoutTask(GattConnection connection, BluetoothGatt gatt)
    {
        this.connection = connection;
        this.gatt = gatt;
    }

    @Override
    public void run()
    {
        Log.w(TAG, "discoverServices " + gatt.getDevice() + ": timeout");
        connection.onDiscoverTimeout(this, gatt);
    }
}
