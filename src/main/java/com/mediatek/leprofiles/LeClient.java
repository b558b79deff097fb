/*
 * Sends GATT client operations to the watch one at a time over one shared connection. connect
 * opens the connection, CALLBACK discovers services and sets ready, and then each subclass
 * instance's onReady queues reads, writes or notification setups. Each queued Runnable starts one
 * operation, and the matching callback calls next() to start the following one. All static state
 * is guarded by the LeClient class lock. disconnect or a dropped link empties the queue, so
 * nothing waits on a callback that won't come.
 */
package com.mediatek.leprofiles;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * A GATT client of one profile on the watch that is connected to the phone's LE server. All
 * clients share one connection, which LeInitThread opens when the watch connects; GATT operations
 * go out one at a time, the next when the last one's callback arrives.
 */
public abstract class LeClient {
    private static final String TAG = "[LeClient]";

    /**
     * Every instance ever constructed, in construction order; callbacks loop over a copy so
     * handlers run without the lock.
     */
    private static final List<LeClient> clients = new ArrayList<>();
    private static final Queue<Runnable> operations = new LinkedList<>();
    /**
     * True while an operation has started and its callback hasn't yet called next(); enqueue
     * starts work only when this is false.
     */
    private static boolean busy;
    private static BluetoothGatt gatt;
    private static boolean ready;

    protected LeClient() {
        synchronized (LeClient.class) {
            clients.add(this);
        }
    }

    /**
     * A repeat call for the device already held keeps the existing link. Any other device first
     * tears down the old link. autoConnect false asks for a direct connection.
     */
    static synchronized void connect(Context context, BluetoothDevice device) {
        if (gatt != null && gatt.getDevice().equals(device)) {
            return;
        }
        disconnect();
        gatt = device.connectGatt(context, false, CALLBACK);
    }

    /**
     * Clearing the queue and busy together means the next enqueue starts at once instead of
     * waiting for a callback from the closed link.
     */
    static synchronized void disconnect() {
        operations.clear();
        busy = false;
        ready = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Whether the watch's services are known, so that operations can go out.
     */
    protected static synchronized boolean isReady() {
        return ready;
    }

    protected static synchronized BluetoothGattCharacteristic findCharacteristic(UUID service, UUID characteristic) {
        // ready is true only while gatt is set, so checking it first keeps gatt.getService off a
        // null handle.
        BluetoothGattService s = ready ? gatt.getService(service) : null;
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    /**
     * Writes a value to a characteristic of the watch; false when the watch lacks it.
     */
    protected static synchronized boolean write(UUID service, UUID characteristic, final byte[] value) {
        final BluetoothGattCharacteristic c = findCharacteristic(service, characteristic);
        if (c == null) {
            return false;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                c.setValue(value);
                // If the stack refuses to start the write, no callback will come, so the queue is
                // advanced here instead of stalling.
                if (!gatt.writeCharacteristic(c)) {
                    next();
                }
            }
        });
        return true;
    }

    protected static synchronized boolean read(UUID service, UUID characteristic) {
        final BluetoothGattCharacteristic c = findCharacteristic(service, characteristic);
        if (c == null) {
            return false;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                if (!gatt.readCharacteristic(c)) {
                    next();
                }
            }
        });
        return true;
    }

    /**
     * Asks the watch to notify a characteristic's changes.
     */
    protected static synchronized boolean enableNotification(UUID service, UUID characteristic) {
        final BluetoothGattCharacteristic c = findCharacteristic(service, characteristic);
        if (c == null) {
            return false;
        }
        // The local notification switch takes effect at once; only the descriptor write to the
        // watch goes through the queue. Without the descriptor, true is still returned and nothing
        // is queued.
        gatt.setCharacteristicNotification(c, true);
        final BluetoothGattDescriptor descriptor = c.getDescriptor(LeUuids.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            enqueue(new Runnable() {
                @Override
                public void run() {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(descriptor)) {
                        next();
                    }
                }
            });
        }
        return true;
    }

    protected static synchronized boolean readRemoteRssi() {
        if (!ready) {
            return false;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                if (!gatt.readRemoteRssi()) {
                    next();
                }
            }
        });
        return true;
    }

    /**
     * Called only from synchronized methods, so the offer and the busy check happen under the
     * class lock.
     */
    private static void enqueue(Runnable operation) {
        operations.offer(operation);
        if (!busy) {
            next();
        }
    }

    private static synchronized void next() {
        Runnable operation = operations.poll();
        // An empty poll clears busy, so the next enqueue starts at once. Otherwise the operation
        // runs under the lock, and its callback will call back here.
        busy = operation != null;
        if (operation != null) {
            operation.run();
        }
    }

    private static synchronized List<LeClient> snapshot() {
        return new ArrayList<>(clients);
    }

    /**
     * The watch's services are known.
     */
    protected void onReady() {
    }

    protected void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    protected void onRemoteRssi(int rssi) {
    }

    private static final BluetoothGattCallback CALLBACK = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange: " + status + " " + newState);
            synchronized (LeClient.class) {
                // Ignores callbacks from a connection that connect or disconnect has already
                // replaced or closed.
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    ready = false;
                    operations.clear();
                    busy = false;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (LeClient.class) {
                if (g != gatt || status != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
                ready = true;
            }
            // onReady runs outside the lock on a copy, so clients can queue operations and new
            // instances can register meanwhile.
            for (LeClient client : snapshot()) {
                client.onReady();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (LeClient client : snapshot()) {
                    client.onCharacteristicValue(characteristic, characteristic.getValue());
                }
            }
            // Advances the queue whatever the status, since this callback ends the read in flight.
            // Every client sees the value and filters it by UUID.
            next();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            next();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            next();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Notifications arrive unasked and end no operation, so they don't call next().
            for (LeClient client : snapshot()) {
                client.onCharacteristicValue(characteristic, characteristic.getValue());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (LeClient client : snapshot()) {
                    client.onRemoteRssi(rssi);
                }
            }
            next();
        }
    };
}
