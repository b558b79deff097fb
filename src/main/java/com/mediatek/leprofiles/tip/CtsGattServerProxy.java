/*
 * A singleton GATT server service holding the Current Time characteristic, which is readable and
 * notifiable and carries a client configuration descriptor. Each read encodes the phone's clock at
 * that moment into the ten-byte layout built by encode. Reads of other characteristics go to the
 * base class.
 */
package com.mediatek.leprofiles.tip;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.mediatek.leprofiles.LeServer;
import com.mediatek.leprofiles.LeUuids;

import java.util.Calendar;

/**
 * Time server on the phone: the Current Time service, whose Current Time the watch reads.
 */
public class CtsGattServerProxy extends LeServer {
    private static CtsGattServerProxy instance;

    private final BluetoothGattService service;

    private CtsGattServerProxy() {
        service = new BluetoothGattService(LeUuids.CURRENT_TIME_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic time = new BluetoothGattCharacteristic(LeUuids.CURRENT_TIME,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor lets the watch write its notification setting, which the notify property
        // relies on.
        time.addDescriptor(new BluetoothGattDescriptor(LeUuids.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(time);
    }

    /**
     * The context is not used; the first call creates the service either way.
     */
    public static synchronized CtsGattServerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new CtsGattServerProxy();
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
        if (LeUuids.CURRENT_TIME.equals(characteristic.getUuid())) {
            sendValue(device, requestId, offset, encode(Calendar.getInstance()));
        } else {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
        }
    }

    /**
     * Exact Time 256 and adjust reason: year (little-endian), month, day, hours, minutes, seconds,
     * day of week (1 Monday to 7 Sunday), 1/256 s fractions, 0.
     */
    static byte[] encode(Calendar time) {
        int year = time.get(Calendar.YEAR);
        // Calendar numbers the days Sunday 1 through Saturday 7. This maps Sunday to 7 and shifts
        // the rest down by one, so Monday, 2, becomes 1.
        int dayOfWeek = time.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : time.get(Calendar.DAY_OF_WEEK) - 1;
        // The year goes low byte first, so 0x07E8 sends 0xE8 then 0x07. Calendar months start at
        // 0, so adding 1 gives 1 to 12. The fraction scales milliseconds to 256ths, so 500 ms
        // gives 128. The final 0 is the adjust reason.
        return new byte[]{
                (byte) (year & 0xFF), (byte) (year >> 8),
                (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DAY_OF_MONTH),
                (byte) time.get(Calendar.HOUR_OF_DAY),
                (byte) time.get(Calendar.MINUTE),
                (byte) time.get(Calendar.SECOND),
                (byte) dayOfWeek,
                (byte) (time.get(Calendar.MILLISECOND) * 256 / 1000),
                0
        };
    }
}
