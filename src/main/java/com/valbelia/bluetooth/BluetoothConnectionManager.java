/*
 * Keeps one link to a device over one of two transports: type 1 devices go through a
 * GattConnection and type 2 devices through the WearableManager singleton. It also runs LE
 * scanning, bonding, firmware-update (DFU) launches and server downloads of DFU, flash and AGPS
 * data. connect picks the transport, tears down the other one and tracks connectState (2
 * connecting, 3 connected, 4 disconnected), which both the GATT listener callbacks and the
 * wearable listener update and broadcast to registered IConnectListeners. On a GATT connect a
 * handshake request goes out, and its reply sets the flash id and agpsIndex; later packets reach
 * listeners as bytes through notifyCommand. Shared state is guarded by the manager's own monitor,
 * while scan tasks and posted runnables run on the main looper through MainHandler.
 */
package com.valbelia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.valbelia.android.le.ScanRecord;
import com.valbelia.bluetooth.bean.BleUuids;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.ConnectionStateCallback;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;
import com.valbelia.bluetooth.conn.GattConnection;
import com.valbelia.bluetooth.conn.GattRequest;
import com.valbelia.bluetooth.kctmanager.DfuProgressDispatcher;
import com.valbelia.bluetooth.pkt.BasePacket;
import com.valbelia.bluetooth.pkt.FunDo.ControlPacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPacket;
import com.valbelia.bluetooth.utils.BluetoothBondManager;
import com.valbelia.bluetooth.utils.ByteUtils;
import com.valbelia.bluetooth.utils.HexUtils;
import com.valbelia.bluetooth.utils.NetworkUtils;
import com.mediatek.ctrl.sync.DataSyncController;
import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙连接管理器
 *
 */

public class BluetoothConnectionManager implements BluetoothAdapter.LeScanCallback {
    private static final String LOG_TAG = "[LogHelper]";

    /**
     * Used for the Bluetooth system service, the state receiver, GattConnection creation, DFU
     * progress registration and starting the DFU service.
     */
    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Guarded by the manager's monitor; the adapter state receiver stays registered exactly while
     * this list is non-empty.
     */
    private final List<IConnectListener> listeners = new ArrayList<>();
    private BluetoothStateReceiver stateReceiver;
    /**
     * Cleared by disconnect and by a lost or failed wearable link, while targetDevice keeps the
     * last device passed to connect, so getConnectedDevice and getDeviceType still report it after
     * a disconnect.
     */
    private BluetoothLeDevice connectedDevice;
    private BluetoothLeDevice targetDevice;
    /**
     * Values seen here: 0 none, 1 other wearable state, 2 connecting, 3 connected, 4 disconnected
     * or failed.
     */
    private int connectState;
    /**
     * Set only for type 1 devices; GATT callbacks from any other connection object fail the
     * identity check against this field and are ignored or closed.
     */
    private GattConnection gattConnection;
    private DfuProgressDispatcher dfuProgressListener;
    /**
     * True from a GATT connect until the first handshake packet arrives; while it is true,
     * handlePacket parses handshake replies.
     */
    private boolean awaitingReply;

    // index used to request AGPS data, taken from the device's info reply
    private int agpsIndex;

    /**
     * When true, sendData never asks the GATT queue to wait for a response, and results of
     * non-FunDo requests are reported to stateCallback instead.
     */
    private boolean callbackEnabled = false;
    private ConnectionStateCallback stateCallback;

    /**
     * Given to every GattConnection that connect creates; each event is forwarded to a
     * synchronized handler that first checks the connection is still the current one.
     */
    private GattConnection.GattConnectionListener gattListener = new GattConnection.GattConnectionListener() {
        @Override
        public void onConnecting(GattConnection conn, int status) {
            handleConnecting(conn, status);
        }

        @Override
        public void onConnected(GattConnection conn, int status) {
            handleConnected(conn, status);
        }

        @Override
        public void onDisconnecting(GattConnection conn, int status) {
            handleDisconnecting(conn, status);
        }

        @Override
        public void onDisconnected(GattConnection conn, int status) {
            handleDisconnected(conn, status);
        }

        @Override
        public void onData(GattConnection conn, byte[] raw) {
            handleRawData(conn, raw);
        }

        @Override
        public void onPacket(GattConnection conn, BasePacket pkt) {
            handlePacket(conn, pkt);
        }
    };

    /**
     * Bound to the main looper, so posted tasks, scan start/stop and command messages all run on
     * the main thread.
     */
    private MainHandler handler = new MainHandler(this);
    /**
     * Touched only by the scan tasks, which run on the handler's thread, so no lock is taken for
     * it.
     */
    private boolean scanning;
    private BluetoothBondManager deviceHelper;

    /**
     * Drops any wearable link left over before the controllers and the listener are registered on
     * the shared WearableManager; release removes the same three registrations.
     */
    BluetoothConnectionManager(Context context) {
        this.context = context;

        Log.i(LOG_TAG, "KCT Bluetooth version is m1.3.8");
        initAdapter();

        WearableManager.getInstance().disconnect();
        WearableManager.getInstance().addController(CommandController.getInstance(handler));
        WearableManager.getInstance().addController(DataSyncController.getInstance(context));
        WearableManager.getInstance().registerWearableListener(wearableListener);
    }

    /**
     * Undoes only the WearableManager registrations; the GATT link, the state receiver and the DFU
     * listener are left as they are.
     */
    synchronized void release() {
        WearableManager.getInstance().disconnect();
        WearableManager.getInstance().removeController(DataSyncController.getInstance(context));
        WearableManager.getInstance().removeController(CommandController.getInstance(handler));
        WearableManager.getInstance().unregisterWearableListener(wearableListener);
    }

    /**
     * The manager is cached, but the adapter is fetched again on every call; on failure
     * bluetoothAdapter stays null, and connect then refuses with false.
     */
    private boolean initAdapter() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(LOG_TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Returns false for a null device, an unsupported type, a missing or disabled adapter, or the
     * same device while it is still connecting, and true at once when that device is already
     * connected. The same device in any other state falls through and connects again; a different
     * device first has its old transport torn down. The return value only means a connection
     * attempt was started.
     */
    synchronized boolean connect(BluetoothLeDevice device) {
        Log.i(LOG_TAG, "connect(" + (device == null ? null : device.getDevice()) + ")");
        if (device == null) {
            Log.w(LOG_TAG, "BluetoothLeDevice unspecified");
            return false;
        }

        // Only type 1 (GATT) and type 2 (WearableManager) have a transport below.
        if ((device.getDeviceType() != 1 && device.getDeviceType() != 2)) {
            Log.e(LOG_TAG, "deviceType not supported");
            return false;
        }

        if (bluetoothAdapter == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Log.w(LOG_TAG, "BluetoothAdapter is not enable");
            return false;
        }

        if (connectedDevice != null) {
            // Sameness follows BluetoothLeDevice.equals, not the identity of the object.
            if (connectedDevice.equals(device)) {
                switch (connectState) {
                    case 2:
                        Log.i(LOG_TAG, "connect: " + device.getDevice() + ": already in connecting");
                        return false;
                    case 3:
                        Log.i(LOG_TAG, "connect: " + device.getDevice() + ": already connected");
                        return true;
                }
            } else {
                targetDevice = device;
                connectedDevice = device;
                // The old GATT link is detached before disconnect, so its late callbacks fail the
                // conn != gattConnection check instead of changing the state for the new device.
                if (gattConnection != null) {
                    GattConnection conn = gattConnection;
                    gattConnection = null;
                    conn.disconnect();
                } else {
                    WearableManager.getInstance().disconnect();
                }
            }
        } else {
            targetDevice = device;
            connectedDevice = device;
        }
        // Listeners are notified directly rather than through setConnectState, so they hear state
        // 2 even when it was already 2.
        connectState = 2;
        notifyConnectState(connectState);
        if (connectedDevice.getDeviceType() == 1) {
            // A reconnect to the same device reuses the existing GattConnection; after a device
            // switch the field was nulled above, so a new one is built for the new device.
            if (gattConnection == null) {
                gattConnection = new GattConnection(context, device, gattListener);
            }
            // The wearable link is dropped so that only the GATT transport is active for a type 1
            // device.
            WearableManager.getInstance().disconnect();
            gattConnection.connect();
        } else {
            // The reverse for type 2: any GATT link is detached and closed before the wearable
            // connect.
            if (gattConnection != null) {
                GattConnection conn = gattConnection;
                gattConnection = null;
                conn.disconnect();
            }
            WearableManager.getInstance().setRemoteDevice(device.getDevice());
            WearableManager.getInstance().connect();
        }
        return true;
    }

    /**
     * Bonds first when the device is not yet bonded, then returns the profile connect result; the
     * helper is created on first use.
     */
    synchronized boolean addDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        if (deviceHelper == null) {
            deviceHelper = new BluetoothBondManager(context);
        }

        if (!deviceHelper.isBonded(device)) {
            deviceHelper.bond(device);
        }

        return deviceHelper.connectProfile(device);
    }

    /**
     * Tries to unbond first; only when that returns false does it fall back to disconnecting the
     * device, and it returns that result.
     */
    synchronized boolean removeDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        if (deviceHelper == null) {
            deviceHelper = new BluetoothBondManager(context);
        }

        if (!deviceHelper.unbond(device)) {
            return deviceHelper.disconnect(device);
        }

        return true;
    }

    /**
     * A no-op when nothing is connected. connectedDevice is cleared before the wearable
     * disconnect, so the wearable listener's callbacks for that disconnect take its null branch
     * and do not announce states again.
     */
    synchronized void disconnect() {
        Log.i(LOG_TAG, "disconnect()");
        if (connectedDevice == null) {
            return;
        }

        connectedDevice = null;

        if (gattConnection != null) {
            GattConnection conn = gattConnection;
            gattConnection = null;
            conn.disconnect();
        }

        WearableManager.getInstance().disconnect();

        setConnectState(4);
    }

    /**
     * A connection that is no longer current is closed rather than left running.
     */
    private synchronized void handleConnecting(GattConnection conn, int status) {
        if (conn != gattConnection) {
            Log.d(LOG_TAG, "we do not connect this devices, maybe disconnected");
            conn.disconnect();
            return;
        }

        setConnectState(2);
    }

    /**
     * awaitingReply is set before the handshake is queued, so the reply is parsed when it arrives.
     * The request carries tag 13156, expects a response and allows one retry, and state 3 is
     * announced after the request is queued.
     */
    private synchronized void handleConnected(GattConnection conn, int status) {
        if (conn != gattConnection) {
            Log.d(LOG_TAG, "we do not connect this devices, maybe disconnected");
            conn.disconnect();
            return;
        }

        awaitingReply = true;
        agpsIndex = 0;
        notifyConnectDevice(conn.getBluetoothDevice());

        sendRequestBuilder(conn, GattRequest.builder(ControlPacket.create().setKey(ControlPacket.KEY_HANDSHAKE).setTag(13156))
                .setExpectResponse(true).setRetries(1));
        setConnectState(3);
    }

    private synchronized void handleDisconnecting(GattConnection conn, int status) {
    }

    /**
     * The connection stays in gattConnection after the final disconnect, so a later connect to the
     * same device reuses it.
     */
    private synchronized void handleDisconnected(GattConnection conn, int status) {
        if (conn != gattConnection) {
            return;
        }

        // GATT_ERROR (133) gets one reconnect attempt
        if (status == GattConnection.GATT_ERROR && conn.gattErrorRetryTimes++ < 1) {
            Log.w(LOG_TAG, conn.getBluetoothDevice() + ": onDisconnect GATT_ERROR[133 0x85]! gattErrorRetryTimes=" + conn.gattErrorRetryTimes + " we retry connect");
            conn.connect();
            return;
        }

        // Post-increment trace: the first 133 sees count 0, 0 < 1 holds, the count becomes 1 and a
        // reconnect starts; a second 133 sees 1 < 1 fail and lands here. The count is reset so the
        // next session gets its own retry.
        conn.gattErrorRetryTimes = 0;
        setConnectState(4);
    }

    private void handleRawData(GattConnection conn, byte[] raw) {
    }

    /**
     * Only FunDoPackets on the current connection reach listeners. While a handshake is awaited, a
     * handshake reply with a payload of at least 3 bytes sets the flash id from offset 1, and with
     * 4 or more bytes sets agpsIndex.
     */
    private synchronized void handlePacket(GattConnection conn, BasePacket pkt) {
        if (conn != gattConnection) {
            return;
        }

        if (pkt instanceof FunDoPacket) {
            if (awaitingReply && pkt instanceof ControlPacket) {
                ControlPacket replyPacket = (ControlPacket) pkt;
                if (replyPacket.getKey() == ControlPacket.KEY_HANDSHAKE_REPLY
                        || replyPacket.getKey() == ControlPacket.KEY_HANDSHAKE) {
                    if (replyPacket.getKey() == ControlPacket.KEY_HANDSHAKE_REPLY) {
                        byte[] payload = replyPacket.getPayload();
                        if (payload.length >= 3) {
                            conn.setFlashId(ByteUtils.ByteArrayReader.readValue(payload, 1));
                            if (payload.length >= 4) {
                                // Masked to read the byte unsigned, so 0xC8 gives 200 rather than
                                // -56; an index of 0 later means no AGPS data.
                                agpsIndex = payload[3] & 0xFF;
                            }
                        }
                    }

                    // Any handshake-keyed packet ends the wait, even one without a usable payload,
                    // so later handshake packets pass straight to listeners.
                    awaitingReply = false;
                    // the reply to the request sent on connect is not passed on
                    if (replyPacket.getTag() == 13156) {
                        return;
                    }
                }
            }
            // Listeners get the packet re-encoded by toBytes, not the raw bytes that were
            // received.
            notifyCommand(pkt.toBytes());
        }
    }


    /**
     * Data goes only over the link that matches the device type, and only in state 3. The return
     * value means the data was handed to a transport, not that it was delivered.
     */
    synchronized boolean sendData(byte[] data, boolean response, Long timeout) {
        if (connectedDevice == null) {
            Log.w(LOG_TAG, "bluetooth is not connected");
            return false;
        }
        if (connectedDevice.getDeviceType() == 2
                && connectState == 3) {
            // one char per byte, so the payload bytes come through unchanged
            String input = new String(data, StandardCharsets.ISO_8859_1);
            sendWearableCommand(input);
            return true;
        } else if (connectedDevice.getDeviceType() == 1
                && connectState == 3 && gattConnection != null) {
            // A response is awaited only when the caller asks for one and callbackEnabled is
            // false.
            sendRequestBuilder(gattConnection,
                    GattRequest.builder(BasePacket.PacketEncoder.encode(data)).setExpectResponse(!callbackEnabled && response).setTimeout(timeout)
            );
        } else {
            Log.d(LOG_TAG, "bluetooth is not connected");
            return false;
        }
        return true;
    }

    void sendRequestBuilder(GattConnection con, GattRequest.GattRequestBuilder builder) {
        sendRequest(con, builder.build());
    }

    /**
     * A default callback is installed only when the request has none. It reports non-FunDo request
     * results to stateCallback when callbackEnabled is set, and routes FunDo packets from
     * responses through handlePacket, so replies reach listeners like unsolicited packets. The
     * monitor is re-entrant, so handlePacket's own lock nests inside it.
     */
    synchronized void sendRequest(GattConnection conn, GattRequest request) {
        if (request.getCallback() == null) {
            request.setCallback(new GattRequest.GattRequestCallback() {

                @Override
                public void onResult(GattConnection conn, GattRequest request, boolean success) {
                    if (!(request.getPacket() instanceof FunDoPacket) && callbackEnabled) {
                        stateCallback.onResult(true);
                    }
                }

                @Override
                public void onFailure(GattConnection conn, GattRequest request, Throwable error) {
                    if (!(request.getPacket() instanceof FunDoPacket)) {
                        synchronized (BluetoothConnectionManager.this) {
                            if (callbackEnabled) {
                                stateCallback.onResult(false);
                            }
                        }
                    }
                }

                @Override
                public void onPackets(GattConnection conn, GattRequest request, List<BasePacket> packets) {
                    synchronized (BluetoothConnectionManager.this) {
                        for (BasePacket packet : packets) {
                            if (packet instanceof FunDoPacket) {
                                handlePacket(conn, packet);
                            }
                        }
                    }
                }
            });
        }
        conn.enqueueRequest(request);
    }

    // splits the command after its fifth space: the head goes as text, the rest as payload bytes
    private void sendWearableCommand(String input) {
        String at = "";
        String param = "";
        int index = 0;
        // Trace: "AT 1 2 3 4 XY Z" gives head "AT 1 2 3 4 " with the fifth space kept, and payload
        // "XY Z", since spaces after the fifth are no longer counted. Input with fewer than five
        // spaces all goes to the head, and the payload is empty.
        for (int i = 0; i < input.length(); i++) {
            char value = input.charAt(i);
            if (index == 5) {
                param = param + value;
            } else {
                at = at + value;
                if (value == ' ') {
                    index++;
                }
            }
        }
        // the head's bytes are read as text in the default charset, the payload's are kept as they came
        CommandController.getInstance(handler).send(new String(at.getBytes(StandardCharsets.ISO_8859_1)),
                param.getBytes(StandardCharsets.ISO_8859_1), true, false, 0);
    }

    synchronized int getConnectState() {
        return connectState;
    }

    /**
     * Reads targetDevice, so it returns the last device passed to connect even after a disconnect,
     * and null only before any connect.
     */
    synchronized BluetoothDevice getConnectedDevice() {
        return targetDevice == null ? null : targetDevice.getDevice();
    }

    /**
     * Both pending tasks are cancelled and the chosen one is queued 250 ms later, so a burst of
     * calls collapses to the last one and start and stop never run out of order.
     */
    void setScanning(boolean scanning) {
        if (scanning) {
            handler.cancel(startScanTask);
            handler.cancel(stopScanTask);
            handler.enqueueDelayed(startScanTask, 250);
        } else {
            handler.cancel(startScanTask);
            handler.cancel(stopScanTask);
            handler.enqueueDelayed(stopScanTask, 250);
        }
    }

    /**
     * The scanning flag keeps a repeated start from registering the callback twice with the
     * adapter.
     */
    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            if (!scanning) {
                bluetoothAdapter.startLeScan(BluetoothConnectionManager.this);
                scanning = true;
            }
        }
    };

    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                bluetoothAdapter.stopLeScan(BluetoothConnectionManager.this);
                scanning = false;
            }
        }
    };


    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String deviceName = device.getName();
        if (!TextUtils.isEmpty(deviceName) && deviceName.contains("DfuTarg")) {
            dispatchScanResult(new BluetoothLeDevice(device, deviceName, rssi, scanRecord, 1));
            return;
        }

        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        if (record == null) {
            return;
        }

        List<ParcelUuid> uuids = record.getServiceUuids();
        if (uuids == null) {
            return;
        }


        for (ParcelUuid uuid : uuids) {

            UUID uid = uuid.getUuid();
            if (uid.equals(BleUuids.BLE_PRIMARY_SERVICE) || uid.equals(BleUuids.BLE_SERVICE) ||
                    uid.equals(BleUuids.BLE_SECONDARY_SERVICE) || uid.equals(BleUuids.BLE_EXTRA_SERVICE)) {
                // The BLE service groups give type 1 devices that are connected over GATT.
                dispatchScanResult(new BluetoothLeDevice(device, deviceName, rssi, record, 1));
                break;
            }

            if (uid.equals(BleUuids.WEARABLE_SERVICE) ||
                    uid.equals(BleUuids.WEARABLE_SECONDARY_SERVICE) ||
                    uid.equals(BleUuids.WEARABLE_EXTRA_SERVICE)) {
                // The wearable service groups give type 2 devices that are connected through
                // WearableManager.
                dispatchScanResult(new BluetoothLeDevice(device, rssi, record, 2));
                break;
            }

            if (uid.equals(BleUuids.PROXY_ADDRESS_SERVICE)) {
                // the manufacturer data carries the 6-byte address of the actual device
                byte[] d = record.getManufacturerSpecificData(0x000B);
                // Data of any other length is skipped and the loop moves on to the next UUID. The
                // result carries the resolved device but the name advertised in the record.
                if (d != null && d.length == 6) {
                    BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(d);
                    dispatchScanResult(new BluetoothLeDevice(btDevice, record.getDeviceName(), rssi, record, 1));
                    break;
                }
            }
        }
    }

    /**
     * Posted to the main looper, so listeners get scan results on the main thread rather than on
     * the thread that delivers LE scan callbacks.
     */
    private void dispatchScanResult(final BluetoothLeDevice device) {
        postTask(new Runnable() {
            @Override
            public void run() {
                notifyScanDevice(device);
            }
        });
    }

    void addConnectListener(@NonNull IConnectListener listener) {
        // the manager's lock, which the notify methods hold while they walk the list
        synchronized (this) {
            // Duplicates are ignored, and the first listener triggers registration of the adapter
            // state receiver.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }

            if (listeners.isEmpty()) {
                return;
            }

            if (stateReceiver == null) {
                stateReceiver = new BluetoothStateReceiver(context, this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                context.registerReceiver(stateReceiver, filter);
            }
        }
    }

    /**
     * Removing the last listener unregisters the state receiver; it is registered again by the
     * next add.
     */
    void removeConnectListener(@NonNull IConnectListener listener) {
        synchronized (this) {
            listeners.remove(listener);

            if (!listeners.isEmpty()) {
                return;
            }

            if (stateReceiver != null) {
                context.unregisterReceiver(stateReceiver);
                stateReceiver = null;
            }
        }
    }

    /**
     * Listener callbacks run with the manager's monitor held, so a listener that blocks delays
     * every other synchronized call on this manager.
     */
    synchronized void notifyConnectState(int newState) {
        Log.d(LOG_TAG, "onConnectState(" + newState + ")");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onConnectState(newState);
        }
    }

    synchronized void notifyConnectDevice(BluetoothDevice device) {
        Log.d(LOG_TAG, "onConnectDevice(" + device + ")");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onConnectDevice(device);
        }
    }

    public synchronized void notifyScanDevice(BluetoothLeDevice device) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onScanDevice(device);
        }
    }

    synchronized void notifyCommand(byte[] data) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCommand_d2a(data);
        }
    }

    /**
     * Changes are ignored when no device is current, or when the current device is not type 2 or
     * is not the wearable remote device; in those cases the wearable link is closed unless it is
     * already in STATE_NONE. Otherwise the wearable state is mapped to connectState and listeners
     * hear it only when it changes.
     */
    private WearableListener wearableListener = new WearableListener() {
        @Override
        public void onConnectChange(int oldState, int newState) {
            BluetoothDevice realRemoteDevice = WearableManager.getInstance().getRemoteDevice();
            Log.d(LOG_TAG, "WearableListener: onConnectChange: " + realRemoteDevice + " oldState: " + oldState + ", newState: " + newState);
            int state = -1;
            boolean notify = false;

            synchronized (BluetoothConnectionManager.this) {
                if (connectedDevice == null) {
                    Log.i(LOG_TAG, "WearableListener: onConnectChange: oldState: " + oldState + ", newState: " + newState + " disconnected!");
                    if(newState != WearableManager.STATE_NONE) {
                        WearableManager.getInstance().disconnect();
                    }
                    return;
                }

                if (connectedDevice.getDeviceType() != 2 ||
                        !WearableManager.getInstance().getRemoteDevice()
                                .equals(connectedDevice.getDevice())) {
                    Log.i(LOG_TAG, "WearableListener: onConnectChange: oldState: " + oldState + ", newState: " + newState + " device type changed!");
                    if(newState != WearableManager.STATE_NONE) {
                        WearableManager.getInstance().disconnect();
                    }
                    return;
                }

                switch (newState) {
                    case WearableManager.STATE_NONE:
                        state = 0;
                        break;
                    case WearableManager.STATE_CONNECTING:
                        state = 2;
                        break;
                    case WearableManager.STATE_CONNECTED:
                        state = 3;
                        break;
                    case WearableManager.STATE_CONNECT_FAIL:
                    // Clearing connectedDevice here makes the callbacks caused by the following
                    // disconnect take the null branch above.
                    case WearableManager.STATE_CONNECT_LOST:
                        state = 4;
                        connectedDevice = null;
                        WearableManager.getInstance().disconnect();
                        break;
                    case WearableManager.STATE_DISCONNECTING:
                        state = 4;
                        break;
                    default:
                        state = 1;
                }

                if (connectState != state) {
                    connectState = state;
                    notify = true;
                }

                Log.d(LOG_TAG, "WearableListener: onConnectChange: oldState: " + oldState + ", newState: " + newState + ", state: " + connectState + ", despatch: " + notify);
                if (notify) {
                    notifyConnectState(state);
                }
            }
        }

        @Override
        public void onDeviceChange(BluetoothDevice oldDevice) {
            notifyConnectDevice(oldDevice);
        }

        @Override
        public void onDeviceScan(BluetoothDevice newDevice) {
        }

        @Override
        public void onModeSwitch(int target) {
        }
    };

    /**
     * Listeners are notified only on a real change; for example, a repeated 4 after a disconnect
     * announces nothing.
     */
    public synchronized void setConnectState(int connectState) {
        boolean notify = false;

        if (this.connectState != connectState) {
            this.connectState = connectState;
            notify = true;
        }

        if (notify) {
            notifyConnectState(connectState);
        }
    }

    /**
     * The task runs later on the main looper, even when called from the main thread.
     */
    public void postTask(Runnable task) {
        handler.enqueue(task);
    }

    public void postTaskDelayed(Runnable task, long delay) {
        handler.enqueueDelayed(task, delay);
    }

    /**
     * Both values are read under the same monitor by sendData and by the default request callback.
     */
    synchronized void setStateCallback(boolean ack, ConnectionStateCallback callback) {
        callbackEnabled = ack;
        stateCallback = callback;
    }

    /**
     * get connected device's type
     *
     * @return device's type
     */
    synchronized int getDeviceType() {
        // 0 means connect has never been given a device; after a disconnect the last device's type
        // is still returned.
        return targetDevice == null ? 0 : targetDevice.getDeviceType();
    }

    /**
     * Queries the server with the DFU command URL plus the timestamp and reads the version field.
     * Parse errors are swallowed and give an empty string, but network errors from fetchString are
     * thrown, since that call sits outside the try.
     */
    String getDfuVersion(int timestamp) throws Exception {
        String version = "";
        String response = NetworkUtils.fetchString(KCTLoadJNICommand.getInstance().getDFUCommand() + timestamp);
        try {
            if (!TextUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                version = json.getString(KCTLoadJNICommand.getInstance().getDFUVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

    /**
     * Same query as getDfuVersion, but it downloads the file named in the response and returns its
     * local path. JSON errors are thrown here, and an empty response or URL gives an empty string.
     */
    public String getDfuDataString(int timestamp) throws Exception {
        String updatePath = "";
        String response = NetworkUtils.fetchString(KCTLoadJNICommand.getInstance().getDFUCommand() + timestamp);

        if (!TextUtils.isEmpty(response)) {
            JSONObject json = new JSONObject(response);
            String dfuUrl = json.getString(KCTLoadJNICommand.getInstance().getDFUData());
            if (!TextUtils.isEmpty(dfuUrl)) {
                updatePath = NetworkUtils.fetchFilePath(dfuUrl);
            }
        }

        return updatePath;
    }

    /**
     * Same lookup as getDfuDataString, but it returns the file's bytes; the result is null when
     * the response or URL is empty.
     */
    public byte[] getDfuDataBytes(int timestamp) throws Exception {
        byte[] dfuData = null;
        String response = NetworkUtils.fetchString(KCTLoadJNICommand.getInstance().getDFUCommand() + timestamp);

        if (!TextUtils.isEmpty(response)) {
            JSONObject json = new JSONObject(response);
            String dfuUrl = json.getString(KCTLoadJNICommand.getInstance().getDFUData());
            if (!TextUtils.isEmpty(dfuUrl)) {
                dfuData = NetworkUtils.fetchBytes(dfuUrl);
            }
        }

        return dfuData;
    }


    byte[] getFlashData() throws Exception {
        return NetworkUtils.fetchBytes(KCTLoadJNICommand.getInstance().getFlashData());
    }

    int getAgpsIndex() {
        return agpsIndex;
    }

    /**
     * Uses the index from the most recent handshake reply, so it returns null until a reply with a
     * non-zero index byte has arrived.
     */
    byte[] getCurrentAgpsData() throws Exception {
        return fetchAgpsData(agpsIndex);
    }

    /**
     * Two steps: a signed query returns JSON with success, desc and data, then the data URL is
     * downloaded. Index 0 gives null without any network call. A missing field raises
     * JSONException and becomes "server error", while the exceptions thrown inside the try keep
     * their own messages.
     */
    byte[] fetchAgpsData(int index) throws Exception {
        if (index == 0) {
            return null;
        }
        String response = NetworkUtils.fetchString(signUrl(KCTLoadJNICommand.getInstance().getAGPSDataUrl(index)));
        if (TextUtils.isEmpty(response)) {
            throw new Exception("no AGPS data found");
        }

        String dataUrl;
        try {
            JSONObject json = new JSONObject(response);
            if (!json.getBoolean("success")) {
                throw new Exception(json.getString("desc"));
            }
            dataUrl = json.getString("data");
            if (TextUtils.isEmpty(dataUrl)) {
                throw new Exception("there is no AGPS data");
            }
        } catch (JSONException ex) {
            throw new Exception("server error");
        }
        return NetworkUtils.fetchBytes(dataUrl);
    }

    /**
     * The signature is appended with "&", so the URL must already carry a query; the hex digest is
     * upper-cased before it is appended.
     */
    public static String signUrl(String url) throws Exception {
        String sign = buildSignature(new URL(url));
        return url + "&" + "sign=" + sign.toUpperCase();
    }

    // SHA-1 over the non-empty query parameters sorted by name, followed by the magic value
    private static String buildSignature(URL url) throws Exception {
        // Parameters with an empty value are left out of the signature; for the query "b=2&a=1&c="
        // only a and b are used.
        String[] params = url.getQuery().split("&");
        Map<String, String> map = new HashMap<String, String>();
        List<String> keyList = new ArrayList<String>();
        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            int j = param.indexOf("=");
            String name = param.substring(0, j);
            String value = param.substring(j + 1);
            if (!TextUtils.isEmpty(value)) {
                map.put(name, value);
                keyList.add(name);
            }
        }
        // Plain String.compareTo order is case-sensitive, so upper-case names sort before
        // lower-case ones.
        Collections.sort(keyList, new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                return object1.compareTo(object2);
            }
        });

        // Each name is joined straight to its value with no separators; with the example above the
        // text is "a1b2", followed by the magic value.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyList.size(); i++) {
            String key = keyList.get(i);
            sb.append(key).append(map.get(key));
        }
        sb.append(KCTLoadJNICommand.getInstance().getMagic());

        // getBytes uses the platform default charset for the text to be hashed.
        byte[] sha1Digest = MessageDigest.getInstance("SHA-1")
                .digest(sb.toString().getBytes());
        return HexUtils.encodeHexString(sha1Digest);
    }

    int[] getDataValues(int index) {
        return KCTLoadJNICommand.getInstance().getData0(index);
    }

    KCTDFUServiceController startDfu(@Nullable final Uri uri, @Nullable final File file, @NonNull final String deviceAddress,
                                     final boolean foregroundService) throws IllegalArgumentException {
        // The address string is resolved through the adapter before the device-based overload is
        // called.
        return startDfuForDevice(uri, file, bluetoothAdapter.getRemoteDevice(deviceAddress), foregroundService);
    }

    KCTDFUServiceController startDfuForDevice(@Nullable final Uri uri, @Nullable final File file, @NonNull final BluetoothDevice bluetoothDevice,
                                              final boolean foregroundService) {
        final String deviceAddress = bluetoothDevice.getAddress();
        final String deviceName = bluetoothDevice.getName();
        return startDfuService(uri, file, deviceAddress, deviceName, foregroundService);
    }

    /**
     * Builds the DFU initiator for the address with the bond not kept, taking the zip from the Uri
     * or the file's absolute path, starts KCTDFUService and wraps the returned controller.
     */
    private KCTDFUServiceController startDfuService(@Nullable final Uri uri, @Nullable final File file, @NonNull final String deviceAddress,
                                                    @Nullable final String deviceName, final boolean foregroundService) {
        final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                .setForeground(foregroundService)
                .setZip(uri, file == null ? null : file.getAbsolutePath());

        return new KCTDFUServiceController(starter.start(context, KCTDFUService.class));
    }

    /**
     * The callback is bound only when no dispatcher exists yet; until unregisterDfuProgress clears
     * it, later calls re-register the existing dispatcher, which keeps the first callback.
     */
    synchronized void registerDfuProgress(IDFUProgressCallback callback) {
        if (dfuProgressListener == null) {
            dfuProgressListener = new DfuProgressDispatcher(this, callback);
        }

        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);
    }

    synchronized void unregisterDfuProgress() {
        if (dfuProgressListener != null) {
            DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);
            dfuProgressListener = null;
        }
    }

    /**
     * Falls back to the default MTU whenever no GATT connection is current, including for type 2
     * devices.
     */
    synchronized int getMtu() {
        return gattConnection == null ? GattConnection.DEFAULT_MTU : gattConnection.getMtu();
    }

    /**
     * Holds the manager weakly, so queued messages do not keep it alive; once it is collected,
     * pending messages are dropped. What 0 carries a Runnable to run, and MSG_COMMAND carries
     * bytes for notifyCommand.
     */
    static class MainHandler extends Handler {
        static final int MSG_COMMAND = 1;
        private WeakReference<BluetoothConnectionManager> controllerRef;

        private MainHandler(BluetoothConnectionManager controller) {
            super(Looper.getMainLooper());
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothConnectionManager controller = controllerRef.get();
            if (controller == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    ((Runnable) msg.obj).run();
                    break;
                case MSG_COMMAND:
                    controller.notifyCommand((byte[]) msg.obj);
                    break;
                default:
                    break;
            }
        }

        void enqueue(Runnable task) {
            obtainMessage(0, task).sendToTarget();
        }

        void enqueueDelayed(Runnable task, long delay) {
            sendMessageDelayed(obtainMessage(0, task), delay);
        }

        /**
         * Matching is by object identity of the Runnable, so only messages queued with this exact
         * task instance are removed.
         */
        void cancel(Runnable r) {
            // drops queued runs of this task
            removeMessages(0, r);
        }
    }
}
