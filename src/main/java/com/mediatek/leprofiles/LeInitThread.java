/*
 * Builds the phone's GATT server from the manager's servers, keeps it in step with the adapter's
 * power, and routes traffic to the servers. run collects the servers once, opens the GATT server
 * and then installs the on/off listener. callback hands each read or write request to the LeServer
 * whose service owns the characteristic or descriptor. When a watch connects or disconnects,
 * callback also opens or drops the shared LeClient link, and then every server hears the state
 * change.
 */
package com.mediatek.leprofiles;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the phone's GATT server with the service of each server that init created and of each
 * customized server, hands each request to the server whose service it concerns, and connects the
 * LE clients to the watch that connects to it. Bluetooth off closes the GATT server; on opens it
 * and adds the services again.
 */
class LeInitThread extends Thread {
    private static final String TAG = "[LeInitThread]";

    private final LocalBluetoothLEManager manager;
    private final Context context;
    /**
     * Filled once in run, in the order fmp, cts, anp, time format, then customized; openServer
     * adds the services in this order.
     */
    private final List<LeServer> servers = new ArrayList<>();
    private BluetoothGattServer gattServer;

    LeInitThread(LocalBluetoothLEManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        // Null entries are skipped, so a profile the manager left null gets no service.
        LeServer[] own = {manager.fmpServer, manager.ctsServer, manager.anpServer, manager.timeFormatServer};
        for (LeServer server : own) {
            if (server != null) {
                servers.add(server);
            }
        }
        if (manager.customizedServers != null) {
            for (Object server : manager.customizedServers) {
                // Each customized entry must be an LeServer; anything else throws
                // ClassCastException here and the thread ends.
                servers.add((LeServer) server);
            }
        }

        openServer();
        // Installed after the first open, so from here on only power changes drive openServer and
        // closeServer.
        manager.bluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothOn() {
                openServer();
            }

            @Override
            public void onBluetoothOff() {
                closeServer();
            }
        };
    }

    private synchronized void openServer() {
        // If the server is already open, a repeated on event adds no duplicate services.
        if (gattServer != null) {
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        gattServer = bluetoothManager == null ? null : bluetoothManager.openGattServer(context, callback);
        // Left null on failure, so the next onBluetoothOn tries again.
        if (gattServer == null) {
            Log.e(TAG, "openGattServer failed");
            return;
        }
        for (LeServer server : servers) {
            // Each server gets the handle before its service is added, so a request that arrives
            // right after can be answered.
            server.setGattServer(gattServer);
            if (!gattServer.addService(server.getService())) {
                Log.e(TAG, "addService failed: " + server.getService().getUuid());
            }
        }
    }

    private synchronized void closeServer() {
        // The client link goes first, even when the GATT server is already closed. The servers
        // then lose their handle, so their responses become no-ops before the close.
        LeClient.disconnect();
        if (gattServer == null) {
            return;
        }
        for (LeServer server : servers) {
            server.setGattServer(null);
        }
        gattServer.close();
        gattServer = null;
    }

    private LeServer serverOf(BluetoothGattService service) {
        for (LeServer server : servers) {
            // Matches by identity, so a server's getService must return the very object that
            // openServer added.
            if (server.getService() == service) {
                return server;
            }
        }
        return null;
    }

    private final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange: " + device + " " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The watch that connects to this server is also the device the clients connect
                // to; LeClient.connect ignores a repeat for the same device.
                LeClient.connect(context, device);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LeClient.disconnect();
            }
            for (LeServer server : servers) {
                server.onConnectionStateChange(device, status, newState);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            // A request for a service that no server owns gets no response from here.
            LeServer server = serverOf(characteristic.getService());
            if (server != null) {
                server.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            LeServer server = serverOf(characteristic.getService());
            if (server != null) {
                server.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            // A descriptor is routed by the service of the characteristic it belongs to.
            LeServer server = serverOf(descriptor.getCharacteristic().getService());
            if (server != null) {
                server.onDescriptorReadRequest(device, requestId, offset, descriptor);
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            LeServer server = serverOf(descriptor.getCharacteristic().getService());
            if (server != null) {
                server.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            }
        }
    };
}
