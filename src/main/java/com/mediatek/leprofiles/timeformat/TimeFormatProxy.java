/*
 * A singleton GATT server service with one read-only characteristic that answers each read with
 * the phone's current clock setting, as one byte of 24 or 12. The value is worked out at each
 * read, so a change of the setting shows on the next read without updating the service.
 */
package com.mediatek.leprofiles.timeformat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.format.DateFormat;

import com.mediatek.leprofiles.LeServer;
import com.mediatek.leprofiles.LeUuids;

/**
 * The phone's 12/24-hour setting for the watch, on the library's own service: one byte, 12 or 24.
 */
public class TimeFormatProxy extends LeServer {
    private static TimeFormatProxy instance;

    private final Context context;
    private final BluetoothGattService service;

    private TimeFormatProxy(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no activity or
        // service context.
        this.context = context.getApplicationContext();
        service = new BluetoothGattService(LeUuids.TIME_FORMAT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(LeUuids.TIME_FORMAT,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
    }

    /**
     * The first caller's context is the one kept; contexts given in later calls are ignored.
     */
    public static synchronized TimeFormatProxy getInstance(Context context) {
        if (instance == null) {
            instance = new TimeFormatProxy(context);
        }
        return instance;
    }

    @Override
    public BluetoothGattService getService() {
        return service;
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattCharacteristic characteristic) {
        if (LeUuids.TIME_FORMAT.equals(characteristic.getUuid())) {
            sendValue(device, requestId, offset, new byte[]{(byte) (DateFormat.is24HourFormat(context) ? 24 : 12)});
        } else {
            // Reads of any other characteristic fall to the base class.
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
        }
    }
}
