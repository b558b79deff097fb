/*
 * Builds a primary service with one write-only, no-response Alert Level characteristic, and passes
 * the level from each write to it on to the current alerter. The alerter starts as a built-in one
 * that repeats a vibration pattern for any level above 0 and cancels it at 0. setCustomizedAlerter
 * swaps in another alerter, and passing null brings the built-in one back. The alerter field is
 * guarded by the instance lock, while the alert itself runs outside it.
 */
package com.mediatek.leprofiles.fmppxp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.mediatek.leprofiles.LeServer;
import com.mediatek.leprofiles.LeUuids;

/**
 * Find Me target on the phone: the Immediate Alert service, whose Alert Level the watch writes to
 * make the phone alert. The level goes to the customized alerter once one is set, else to the
 * library's own, which vibrates the phone until level 0.
 */
public class FmpGattServerProxy extends LeServer {
    private static final String TAG = "[FmpGattServerProxy]";
    /**
     * The pattern is off 0 ms, on 500 ms, off 500 ms; passed with repeat index 0, it loops until
     * cancel is called.
     */
    private static final long[] VIBRATE_PATTERN = {0, 500, 500};

    private static FmpGattServerProxy instance;

    private final BluetoothGattService service;
    private final FmpServerAlerter defaultAlerter;
    private FmpServerAlerter alerter;

    private FmpGattServerProxy(Context context) {
        service = new BluetoothGattService(LeUuids.IMMEDIATE_ALERT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(LeUuids.ALERT_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Without a vibrator service, the built-in alerter does nothing at any level.
        final Vibrator vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        defaultAlerter = new FmpServerAlerter() {
            @Override
            public void alert(int level) {
                if (vibrator == null) {
                    return;
                }
                if (level > 0) {
                    vibrator.vibrate(VIBRATE_PATTERN, 0);
                } else {
                    vibrator.cancel();
                }
            }
        };
        alerter = defaultAlerter;
    }

    /**
     * The first caller's context builds the service and the vibrator lookup; contexts given in
     * later calls are ignored.
     */
    public static synchronized FmpGattServerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new FmpGattServerProxy(context);
        }
        return instance;
    }

    @Override
    public BluetoothGattService getService() {
        return service;
    }

    public synchronized void setCustomizedAlerter(FmpServerAlerter alerter) {
        this.alerter = alerter == null ? defaultAlerter : alerter;
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Writes to other characteristics, and null or empty values, go to the base class's
        // handling instead.
        if (!LeUuids.ALERT_LEVEL.equals(characteristic.getUuid()) || value == null || value.length < 1) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            return;
        }
        // Masking makes the byte unsigned, so 0xFF becomes level 255, which the built-in alerter
        // treats as on.
        int level = value[0] & 0xFF;
        Log.d(TAG, "alert level " + level + " from " + device);
        FmpServerAlerter current;
        // Only the read of the field is locked, so a slow alerter never blocks
        // setCustomizedAlerter.
        synchronized (this) {
            current = alerter;
        }
        current.alert(level);
        // The characteristic is write-without-response, so a response is sent only when the
        // request asks for one, and it echoes the written value.
        if (responseNeeded) {
            sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }
}
