/*
 * Base for one service of the phone's GATT server. LeInitThread sets the server handle while the
 * GATT server is open, clears it on close, and forwards requests to the on* methods. The defaults
 * answer reads with the stored value, refuse characteristic writes and store descriptor writes.
 * Every answer goes through sendResponse, which drops it while no handle is set.
 */
package com.mediatek.leprofiles;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

/**
 * One service of the phone's GATT server. LeInitThread adds its service and hands it the
 * requests that concern that service; a customized server is a subclass an app writes.
 */
public abstract class LeServer {
    /**
     * Set and cleared by LeInitThread through setGattServer. Each sender copies it to a local
     * once, so a close between the check and the call can't null it.
     */
    private BluetoothGattServer gattServer;

    /**
     * The service this server offers; the same object on every call.
     */
    public abstract BluetoothGattService getService();

    final void setGattServer(BluetoothGattServer gattServer) {
        this.gattServer = gattServer;
    }

    /**
     * The GATT server the service stands in, or null while it is closed.
     */
    public BluetoothGattServer getGattServer() {
        return gattServer;
    }

    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
    }

    /**
     * Answers with the characteristic's value from offset.
     */
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattCharacteristic characteristic) {
        sendValue(device, requestId, offset, characteristic.getValue());
    }

    /**
     * Refuses writes unless the subclass takes them.
     */
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // When no response is requested, the write is simply dropped.
        if (responseNeeded) {
            sendResponse(device, requestId, BluetoothGatt.GATT_WRITE_NOT_PERMITTED, offset, null);
        }
    }

    /**
     * Keeps the written value, such as a client's notification setting.
     */
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // The stored value is what onDescriptorReadRequest returns and what AnpGattServerProxy
        // checks before notifying; every connected client shares it.
        descriptor.setValue(value);
        if (responseNeeded) {
            sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }

    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        sendValue(device, requestId, offset, descriptor.getValue());
    }

    protected final void sendValue(BluetoothDevice device, int requestId, int offset, byte[] value) {
        // A null value counts as empty, so offset 0 answers with no bytes and any larger offset is
        // invalid.
        byte[] v = value == null ? new byte[0] : value;
        if (offset > v.length) {
            sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
            return;
        }
        // Example: a 5-byte value read at offset 2 sends bytes 2 to 4, and offset 5 sends an empty
        // array.
        byte[] part = new byte[v.length - offset];
        System.arraycopy(v, offset, part, 0, part.length);
        sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, part);
    }

    protected final void sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        BluetoothGattServer server = gattServer;
        if (server != null) {
            server.sendResponse(device, requestId, status, offset, value);
        }
    }

    /**
     * Sends a characteristic's new value to a client that asked for notifications.
     */
    protected final void notifyValue(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGattServer server = gattServer;
        if (server != null && device != null) {
            characteristic.setValue(value);
            // false sends a notification, which the client does not confirm.
            server.notifyCharacteristicChanged(device, characteristic, false);
        }
    }
}
