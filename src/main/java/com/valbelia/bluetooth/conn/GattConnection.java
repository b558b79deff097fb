/*
 * Keeps one Bluetooth LE GATT link to a single device: it opens the link, finds a supported
 * service with a matching notify/write characteristic pair, turns on notifications and reports
 * each connection state change to an optional listener. Callers queue requests, which run one at a
 * time. Each payload is split into MTU-sized chunks and written in order, reply packets are
 * gathered from notifications through the packet parser, and a timeout on a main-looper handler
 * fails or retries the request. Connection and discovery callbacks are re-posted to the main
 * looper, while write, notify, descriptor and RSSI callbacks are handled on the Bluetooth callback
 * thread. Both paths take this object's monitor, which guards the shared gatt, state, queues,
 * current request and pending flags. One timeoutTask field holds whichever connect, discover or
 * disconnect watchdog is active at the time.
 */
package com.valbelia.bluetooth.conn;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;

import com.valbelia.bluetooth.bean.BleUuids;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.conn.GattRequest.RequestState;
import com.valbelia.bluetooth.pkt.BasePacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPacket;
import com.valbelia.bluetooth.utils.HexUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * 负责与一个Ble连接
 */
public class GattConnection extends BluetoothGattCallback {
    private static final String TAG = GattConnection.class.getSimpleName();

    /**
     * CONNECTING lasts from connectGatt until a supported service is found, because
     * handleConnected does not change the state. CONNECTED is set only by
     * handleServicesDiscovered, so writeBytes rejects data until discovery has finished.
     */
    private enum ConnState {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
    }

    /**
     * 调用者的 Context
     */
    @NonNull
    Context context;

    /**
     * 应答请求时用于操作应用进程主线程
     */
    private CallbackHandler handler = new CallbackHandler(this);

    /**
     * 目标蓝牙设备
     */
    @NonNull
    private final BluetoothLeDevice device;

    /**
     * 连接监听器
     */
    @Nullable
    private GattConnectionListener listener;

    /**
     * 连接状态
     */
    @NonNull
    private ConnState state = ConnState.DISCONNECTED;

    public int connectionFlags;

    /**
     * GATT_ERROR (133) reconnects made so far; the manager counts and resets it.
     */
    public int gattErrorRetryTimes;

    /**
     * The watch's flash id, from its reply to the handshake.
     */
    private int flashId;

    /**
     * 连接请求的查询、处理回调
     */
    private BluetoothGatt gatt;

    /**
     * 连接处理超时任务，若未在指定时间内处理完毕，则意味着连接失败。
     */
    @Nullable
    private Runnable timeoutTask;

    /**
     * 所操作的蓝牙服务
     */
    private BluetoothGattService service;

    /**
     * 写操作的特征
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * 写操作的应答
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * 连接的最小MTU，最大MTU大小，默认MTU大小
     */
    public static final int MIN_MTU = 23;
    /**
     * requestMtu and setMtu clamp any value into [MIN_MTU, MAX_MTU]; for example 600 becomes 512
     * and 10 becomes 23.
     */
    public static final int MAX_MTU = 512;
    /**
     * At 23 bytes, queueData's chunks carry 20 payload bytes each, because 3 are reserved for the
     * ATT header.
     */
    public static final int DEFAULT_MTU = MIN_MTU;

    /**
     * 当前连接的MTU大小
     */
    private int mtu = DEFAULT_MTU;

    //------------------------------------------------------------------------------
    // 异常状态处理
    //------------------------------------------------------------------------------
    /**
     * 待处理的回调
     */
    private int pendingFlags;

    /**
     * Each bit in pendingFlags makes tryDispatch hold back queued requests.
     * handleServicesDiscovered sets both bits. The descriptor bit is cleared when the CCC
     * descriptor write completes and the RSSI bit when the RSSI read completes, so the first
     * request starts only after both.
     */
    private static final int FLAG_DESCRIPTOR_PENDING = 0x01;
    private static final int FLAG_RSSI_PENDING = 0x02;


    //--------------------------------------------------------------------------------------------
    // 请求队列的维护
    //--------------------------------------------------------------------------------------------
    /**
     * 待发送请求队列
     */
    private final Queue<GattRequest> pendingRequests = new LinkedList<>();

    /**
     * 当前发送的请求
     */
    private GattRequest currentRequest;

    /**
     * 需要写入的数据
     */
    private final Queue<byte[]> writeQueue = new LinkedList<>();

    //--------------------------------------------------------------------------------------------
    // 请求队列的维护
    //--------------------------------------------------------------------------------------------
    /**
     * 请求超时任务
     */
    private class TimeoutRunnable implements Runnable {
        /**
         * The one request this runnable fails. enqueueRequest stores one instance per request as
         * its completion, and every reschedule reuses it, because handler.cancel only removes
         * messages carrying that exact object.
         */
        @NonNull
        private GattRequest request;
        private TimeoutRunnable(@NonNull GattRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Runs on the main looper when the delay expires. markFailed returns at once for a
            // request already in END, and for the current request it may start a retry instead of
            // reporting the error.
            markFailed(request, new TimeoutException("timeout"));
        }
    }

    //--------------------------------------------------------------------------------------------
    // 数据包解析
    //--------------------------------------------------------------------------------------------
    /**
     * 数据包解析器
     */
    private final FunDoPacket.Parser parser = new FunDoPacket.Parser();

    //------------------------------------------------------------------------------
    // 构造、析构函数
    //------------------------------------------------------------------------------
    public GattConnection(@NonNull Context context, @NonNull BluetoothLeDevice device, @Nullable GattConnectionListener listener) {
        // Nothing is opened here; the link starts only when connect() is called.
        this.context = context;
        this.device = device;
        this.listener = listener;
    }

    //------------------------------------------------------------------------------
    // 连接回调任务处理类
    //------------------------------------------------------------------------------
    private static class CallbackHandler extends Handler {
        /**
         * The only message type. The runnable travels in msg.obj, so cancel can find it by object
         * identity.
         */
        private static final int MSG_RUN = 0;

        /**
         * A weak reference lets delayed messages still waiting on the main looper stop holding the
         * connection in memory.
         */
        private WeakReference<GattConnection> outerRef;

        private CallbackHandler(GattConnection parent) {
            // Everything posted through this handler runs on the app's main thread: state
            // handling, watchdogs, request timeouts and listener data callbacks.
            super(Looper.getMainLooper());
            outerRef = new WeakReference<GattConnection>(parent);
        }

        @Override
        public void handleMessage(final Message msg) {
            final GattConnection outer = outerRef.get();
            // Once the connection has been collected, queued runnables are dropped without
            // running.
            if (outer == null) {
                return;
            }

            switch (msg.what) {
                case MSG_RUN: {
                    Runnable runnable = (Runnable)msg.obj;
                    runnable.run();
                    break;
                }
            }
        }

        /**
         * 将任务放入队列并尽快执行.
         */
        public void enqueue(Runnable runnable) {
            obtainMessage(MSG_RUN, runnable).sendToTarget();
        }

        /**
         * 将任务放入队列并延迟指定的时间后执行.
         */
        public void enqueueDelayed(Runnable runnable, long delay) {
            sendMessageDelayed(obtainMessage(MSG_RUN, runnable), delay);
        }

        /**
         * 取消
         */
        public void cancel(Runnable runnable) {
            // Handler.removeMessages matches obj by reference, so only messages carrying this same
            // runnable instance are removed.
            removeMessages(MSG_RUN, runnable);
        }
    }

    //------------------------------------------------------------------------------
    // 终端状态监听器
    //------------------------------------------------------------------------------
    public synchronized GattConnection setListener(@Nullable GattConnectionListener listener) {
        // Returns this so calls can be chained. Null is allowed, and every notify path checks for
        // it before calling.
        this.listener = listener;
        return this;
    }

    /**
     * The four state methods are called synchronously from notifyStateChanged on the thread that
     * caused the change, while the monitor is held. onData and onPacket are always posted to the
     * main looper.
     */
    public interface GattConnectionListener {
        void onConnecting(GattConnection conn, int status);
        void onConnected(GattConnection conn, int status);
        void onDisconnecting(GattConnection conn, int status);
        void onDisconnected(GattConnection conn, int status);

        /**
         * onData gets byte arrays the parser yields instead of packets. onPacket gets packets that
         * the current request did not claim.
         */
        void onData(GattConnection conn, byte[] data);
        void onPacket(GattConnection conn, BasePacket packet);
    }

    @NonNull
    public BluetoothLeDevice getLeDevice() {
        return device;
    }


    @NonNull
    public BluetoothDevice getBluetoothDevice() {
        return device.getDevice();
    }

    /**
     * Stored under the monitor only; no method in this class reads it.
     */
    public synchronized void setFlashId(int flashId) {
        this.flashId = flashId;
    }

    public synchronized int getFlashId() {
        return flashId;
    }

    @Nullable
    public String getName() {
        return device.getName();
    }

    @NonNull
    public String getAddress() {
        return device.getAddressString();
    }

    //--------------------------------------------------------------------------------------------
    // Gatt 连接状态变化处理
    //--------------------------------------------------------------------------------------------
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // This callback arrives on the Bluetooth callback thread, so it only logs here. The real
        // handling is posted so it runs in order with the watchdog tasks on the main looper.
        Log.v(TAG, gatt.getDevice().getAddress() +
                ": onConnectionStateChange: status[" + status + "]" + GattConnection.getStatusName(status) +
                "; newState[" + newState + "]" + GattConnection.getStateName(newState));

        // not run on ui thread.
        post(new Runnable() {
            @Override
            public void run() {
                // Each handler receives the gatt that raised the event and first compares it with
                // the current this.gatt, so events from an older connection attempt are told
                // apart.
                switch (newState) {
                    case BluetoothProfile.STATE_DISCONNECTED: {
                        handleDisconnected(gatt, status);
                        break;
                    }

                    case BluetoothProfile.STATE_CONNECTING: {
                        handleConnecting(gatt, status);
                        break;
                    }

                    case BluetoothProfile.STATE_CONNECTED: {
                        handleConnected(gatt, status);
                        break;
                    }

                    case BluetoothProfile.STATE_DISCONNECTING: {
                        handleDisconnecting(gatt, status);
                        break;
                    }
                }
            }
        });
    }

    //--------------------------------------------------------------------------------------------
    // Gatt 节点发现
    //--------------------------------------------------------------------------------------------
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        Log.v(TAG, gatt.getDevice().getAddress() + ": onServicesDiscovered: status[" + status + "]" + GattConnection.getStatusName(status));

        // Discovery results are handled on the main looper, like connection changes, so they
        // cannot race the discovery watchdog that also runs there.
        post(new Runnable() {
            @Override
            public void run() {
                handleServicesDiscovered(gatt, status);
            }
        });
    }

    //--------------------------------------------------------------------------------------------
    // Gatt 消息应答处理
    //--------------------------------------------------------------------------------------------
    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
        // The value is read only on success, so handleCharacteristicRead receives null when the
        // read failed.
        byte[] data = null;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            data = characteristic.getValue();
        }

        Log.v(TAG, gatt.getDevice().getAddress() + ": onCharacteristicRead:  status[" + status + "]" + GattConnection.getStatusName(status) + " " + HexUtils.encodeHexString(data));

        handleCharacteristicRead(gatt, characteristic, status, data);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
        // This is the value the stack just wrote. handleCharacteristicWrite compares it with the
        // head of writeQueue to tie the callback to the chunk it sent.
        final byte[] data = characteristic.getValue();
        Log.v(TAG, gatt.getDevice().getAddress() + ": onCharacteristicWrite: " + HexUtils.encodeHexString(data) + " status[" + status + "]" + GattConnection.getStatusName(status));

        handleCharacteristicWrite(gatt, characteristic, status, data);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notification bytes go straight to the synchronized handler on the callback thread, so
        // the parser is fed fragments in the order they arrive.
        final byte[] data = characteristic.getValue();
        Log.v(TAG, gatt.getDevice().getAddress() + ": onCharacteristicChanged: " + HexUtils.encodeHexString(data));

        handleCharacteristicChanged(gatt, characteristic, data);
    }

    //--------------------------------------------------------------------------------------------
    // Gatt 描述符处理
    //--------------------------------------------------------------------------------------------
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
        final byte[] data = descriptor.getValue();
        Log.v(TAG, gatt.getDevice().getAddress() + ": onDescriptorRead: status[" + status + "]" + GattConnection.getStatusName(status) + " " + HexUtils.encodeHexString(data));

        handleDescriptorRead(gatt, descriptor, status, data);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
        final byte[] data = descriptor.getValue();
        Log.v(TAG, gatt.getDevice().getAddress() + ": onDescriptorWrite: " + HexUtils.encodeHexString(data) + " status[" + status + "]" + GattConnection.getStatusName(status));

        handleDescriptorWrite(gatt, descriptor, status, data);
    }

    //--------------------------------------------------------------------------------------------
    // Gatt RSSI处理
    //--------------------------------------------------------------------------------------------
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
        Log.v(TAG, gatt.getDevice().getAddress() + ": onReadRemoteRssi: status[" + status + "]" + GattConnection.getStatusName(status) + " rssi=" + rssi);
        // The RSSI value is only logged. Its callback serves to clear the RSSI gate, whatever the
        // status, and then lets the first queued request start.
        synchronized (GattConnection.this) {
            pendingFlags &= ~FLAG_RSSI_PENDING;
            tryDispatch();
        }

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
        Log.v(TAG, "support mtu size = " + mtu);
        synchronized (GattConnection.this) {
            // The negotiated size is stored whatever the status and sets the chunk size for later
            // payloads; for example mtu 185 gives 182-byte chunks.
            this.mtu = mtu;
        }
    }


    //--------------------------------------------------------------------------------------------
    // Gatt 状态处理
    //--------------------------------------------------------------------------------------------
    /**
     * 设备处于connecting的处理逻辑
     * @param gatt
     */
    private synchronized void handleConnecting(BluetoothGatt gatt, int status) {
        // Although we typically have only one BluetoothGatt per connection, there can be more BluetoothGatt instance,
        // if multiple connection attempts were made. We use only one and disconnect other if any.
        if (gatt != this.gatt) {
            gatt.disconnect();
            return;
        }
    }

    /**
     * The connect watchdog is cancelled first, so a link that comes up late is not torn down.
     * Discovery and its own watchdog start only after a 500 ms pause.
     */
    private synchronized void handleConnected(final BluetoothGatt gatt, int status) {
        // Although we typically have only one BluetoothGatt per connection, there can be more BluetoothGatt instance,
        // if multiple connection attempts were made. We use only one and disconnect other if any.
        if (gatt != this.gatt) {
            gatt.disconnect();
            return;
        }

        cancelCallback(timeoutTask);
        timeoutTask = null;

        // connect() and handleDisconnected both clear service, so a new link starts chunking at 23
        // bytes until onMtuChanged or setMtu sets a larger size.
        if (this.service == null) {
            this.mtu = DEFAULT_MTU;
        }

        //---- 处理默认可用特征
        pendingFlags = 0;     // 连接时清空可能留存的未处理回调
        long delayTime = 500;
        // 延迟一段时间后再开始发现服务
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs later on the main looper, so the lock is taken again and both the gatt
                // and the state are checked again.
                synchronized (GattConnection.this) {
                    // 这里要比较是否同一个连接，有可能此时已经断开
                    if (gatt == GattConnection.this.gatt && GattConnection.this.state == ConnState.CONNECTING) {
                        final boolean started = gatt.discoverServices();
                        Log.i(TAG, gatt.getDevice().getAddress() + ": gatt.discoverServices() has been started = " + started);

                        // A new DiscoverTimeoutTask is created only when no watchdog is already
                        // stored in timeoutTask.
                        if (timeoutTask == null) {
                            timeoutTask = new DiscoverTimeoutTask(GattConnection.this, gatt);
                        }
                        // If no discovery callback arrives in time, onDiscoverTimeout calls
                        // handleServicesDiscovered with GATT_SUCCESS. That check then uses
                        // whatever service list the gatt currently holds.
                        postDelayed(timeoutTask, DiscoverTimeoutTask.TIMEOUT_MS);
                    }
                }
            }
        }, delayTime);
    }

    /**
     * Only the state and watchdog change here. Requests and queues stay as they are until
     * STATE_DISCONNECTED arrives.
     */
    private synchronized void handleDisconnecting(BluetoothGatt gatt, int status) {
        boolean disconnected = false;

        // 只处理当前使用的 BluetoothGatt
        if (gatt == this.gatt) {
            cancelCallback(timeoutTask);
            timeoutTask = null;
            this.state = ConnState.DISCONNECTING;

            // gatt is kept, so the disconnected callback that follows still matches it.
            disconnected = true;
        }

        if (disconnected) {
            Log.i(TAG, device.getDevice() + ": disconnecting");

            // 通知侦听者状态变化
            notifyStateChanged(ConnState.DISCONNECTING, status);
        }
    }

    private synchronized void handleDisconnected(BluetoothGatt gatt, int status) {
        boolean disconnected = false;
        // Requests to cancel are collected first, so their error callbacks run only after every
        // field has been reset.
        List<GattRequest> cancelList = new ArrayList<>();

        // 只重置当前使用的 BluetoothGatt 的状态，任何 BluetoothGatt 都会被关闭
        if (gatt == this.gatt) {
            cancelCallback(timeoutTask);
            timeoutTask = null;
            this.state = ConnState.DISCONNECTED;

            this.service = null;
            this.writeCharacteristic = null;
            this.notifyCharacteristic = null;

            if (currentRequest != null) {
                // The current request's timeout is removed, so it cannot fire again after the
                // request has been failed here.
                cancelTimeout(currentRequest);
                cancelList.add(currentRequest);
                currentRequest = null;
            }
            // Chunks left over from the dropped link are cleared, so they cannot come before the
            // first write of the next link.
            writeQueue.clear();
            cancelList.addAll(pendingRequests);
            pendingRequests.clear();

            disconnected = true;
            // With gatt null, late callbacks from the closed gatt count as stale, and disconnect()
            // reports the link as already disconnected.
            this.gatt = null;
        }

        // Every gatt that reaches this point is closed, stale ones included. refreshGatt first
        // clears its cached service table, so the next link discovers services afresh.
        this.closeGatt(gatt, true);

        if (disconnected) {
            Log.i(TAG, device.getDevice() + ": disconnected");

            // 取消已经发送和悬而未决的请求
            for (GattRequest t : cancelList) {
                // Here notifyError runs synchronously under the lock, while markFailed posts it.
                // Queued requests that never started get the same IOException.
                t.notifyError(GattConnection.this, new IOException("disconnected"));
            }

            // 通知侦听者状态变化
            notifyStateChanged(ConnState.DISCONNECTED, status);
        }
    }

    /**
     * 发现服务的处理，注意 gatt 的 BluetoothGattCallback方法是运行在一个单独的线程中。
     * @param gatt
     * @param status
     */
    private synchronized void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        // Although we typically have only one BluetoothGatt per connection, there can be more BluetoothGatt instance,
        // if multiple connection attempts were made. We use only one and disconnect other if any.
        if (gatt != this.gatt) {
            gatt.disconnect();
            return;
        }

        // The discovery watchdog is cancelled, so a timeout that fires later cannot run this
        // method a second time.
        cancelCallback(timeoutTask);
        timeoutTask = null;

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.i(TAG, gatt.getDevice().getAddress() + ": onServicesDiscovered: status[" + status + "]" + GattConnection.getStatusName(status)  +
                    ": we disconnect it");
            // The disconnect callback that follows does the cleanup through handleDisconnected.
            gatt.disconnect();
            return;
        }

        // In DFU mode no data service, characteristics, notifications or RSSI read are set up.
        // pendingFlags stays 0, so queued requests are dispatched straight away.
        if (device.isDfuMode()) {
            this.state = ConnState.CONNECTED;
            // 通知侦听者状态变化
            notifyStateChanged(ConnState.CONNECTED, status);
            return;
        }


        // 检测是否支持的服务
        List<BluetoothGattService> services = gatt.getServices();
        if (services != null) {
            for (BluetoothGattService s : services) {
                UUID u = s.getUuid();
                // The first of the four accepted services that holds a usable characteristic pair
                // wins.
                if (u.equals(BleUuids.SERVICE_UUID) || u.equals(BleUuids.ALT_SERVICE_UUID) ||
                        u.equals(BleUuids.OTHER_SERVICE_UUID) || u.equals(BleUuids.EXT_SERVICE_UUID)) {
                    // 检测服务所支持的特征
                    List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
                    for (BluetoothGattCharacteristic t : characteristics) {
                        UUID nu = t.getUuid();
                        // The notify characteristic's UUID picks which write UUID is looked up in
                        // the same service; for example NOTIFY_UUID pairs with WRITE_UUID. If that
                        // write characteristic is absent, getCharacteristic gives null and the
                        // scan moves on.
                        if (nu.equals(BleUuids.NOTIFY_UUID)) {
                            this.writeCharacteristic = s.getCharacteristic(BleUuids.WRITE_UUID);
                        } else if (nu.equals(BleUuids.ALT_NOTIFY_UUID)) {
                            this.writeCharacteristic = s.getCharacteristic(BleUuids.ALT_WRITE_UUID);
                        } else if (nu.equals(BleUuids.EXT_NOTIFY_UUID)) {
                            this.writeCharacteristic = s.getCharacteristic(BleUuids.EXT_WRITE_UUID);
                        }

                        // The first non-null write characteristic fixes the service and notify
                        // characteristic and ends the inner loop. The check at 594 then ends the
                        // outer loop.
                        if (this.writeCharacteristic != null) {
                            this.service = s;
                            this.notifyCharacteristic = t;
                            break;
                        }
                    }

                    if (this.service != null) {
                        break;
                    }
                }
            }
        }

        // With no supported pair found the link is dropped, and the STATE_DISCONNECTED callback
        // reports it to the listener.
        if (this.service == null) {
            Log.i(TAG, "connect " + device.getDevice() + ": cannot found support gatt service: we disconnect it");
            gatt.disconnect();
            return;
        }

        // 取得通知监听
        gatt.setCharacteristicNotification(this.notifyCharacteristic, true);

        // Notifications are switched on locally for the write characteristic too. Only the notify
        // characteristic's CCC descriptor is written to the device.
        gatt.setCharacteristicNotification(this.writeCharacteristic, true);

        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG_UUID);
        if (descriptor != null) {
            // The flag is set before the write, so requests wait until handleDescriptorWrite
            // clears it.
            pendingFlags |= FLAG_DESCRIPTOR_PENDING;
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        } else {
            Log.w(TAG, device.getDevice() + ": cannot found CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID[00002902-0000-1000-8000-00805f9b34fb]");
        }

        // State becomes CONNECTED here, so writeBytes would accept data, but requests still wait
        // while the pending flags are set.
        this.state = ConnState.CONNECTED;

        // 开始读取RSSI
        pendingFlags |= FLAG_RSSI_PENDING;
        // The RSSI bit keeps requests waiting until onReadRemoteRssi has run.
        gatt.readRemoteRssi();

        Log.i(TAG, device.getDevice() + ": gatt connected");

        // 通知侦听者状态变化
        notifyStateChanged(ConnState.CONNECTED, status);
    }

    /**
     * 建立连接
     */
    public synchronized void connect() {
        // A call while CONNECTING or CONNECTED only repeats the notification. From DISCONNECTING
        // or DISCONNECTED a new connectGatt replaces this.gatt, so callbacks from the previous
        // gatt are then treated as stale.
        Log.i(TAG, "connect " + device.getDevice());
        if (this.state == ConnState.CONNECTING) {
            Log.i(TAG, "connect " + device.getDevice() + ": already in connecting");
            notifyStateChanged(ConnState.CONNECTING, BluetoothGatt.GATT_SUCCESS);
            return;
        }

        if (this.state == ConnState.CONNECTED) {
            Log.i(TAG, "connect " + device.getDevice() + ": already connected");
            notifyStateChanged(ConnState.CONNECTED, BluetoothGatt.GATT_SUCCESS);
            return;
        }

        Log.i(TAG, "connect " + device.getDevice() + ": connecting");

        this.service = null;
        this.writeCharacteristic = null;
        this.notifyCharacteristic = null;

        // 开始连接
        this.state = ConnState.CONNECTING;
        // autoConnect is false, so this is a direct attempt, and this object receives every
        // callback for the new gatt.
        this.gatt = device.getDevice().connectGatt(context, false, this);

        // 连接超时管理
        timeoutTask = new ConnectTimeoutTask(GattConnection.this, gatt);
        // If STATE_CONNECTED does not arrive in time, onConnectTimeout starts a disconnect through
        // disconnectGatt.
        postDelayed(timeoutTask, ConnectTimeoutTask.TIMEOUT_MS);

        // 通知 Connecting
        notifyStateChanged(ConnState.CONNECTING, BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * With no gatt, DISCONNECTED is reported synchronously on the caller's thread. Otherwise the
     * report comes later from the callbacks or the disconnect watchdog.
     */
    public synchronized void disconnect() {
        Log.i(TAG, "disconnect " + device.getDevice());
        if (gatt != null) {
            Log.i(TAG, "disconnect " + device.getDevice() + ": disconnecting");
            disconnectGatt(gatt);
        } else {
            Log.i(TAG, "disconnect " + device.getDevice() + ": already disconnected");
            notifyStateChanged(ConnState.DISCONNECTED, BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * Only the current gatt gets a disconnect watchdog, which replaces any pending one. If no
     * disconnect callback arrives in time, onDisconnectTimeout runs handleDisconnected itself.
     */
    private synchronized void disconnectGatt(BluetoothGatt gatt) {
        // Although we typically have only one BluetoothGatt per connection, there can be more BluetoothGatt instance,
        // if multiple connection attempts were made. We use only one and disconnect other if any.
        if (gatt == this.gatt) {
            cancelCallback(timeoutTask);
            timeoutTask = new DisconnectTimeoutTask(GattConnection.this, gatt);
            postDelayed(timeoutTask, DisconnectTimeoutTask.TIMEOUT_MS);
        }

        gatt.disconnect();
    }

    synchronized void onConnectTimeout(ConnectTimeoutTask task, BluetoothGatt gatt) {
        // The identity check makes a watchdog that was replaced or cleared do nothing when it
        // fires.
        if (task == this.timeoutTask) {
            this.timeoutTask = null;
            disconnectGatt(gatt);
        }
    }

    synchronized void onDiscoverTimeout(DiscoverTimeoutTask task, BluetoothGatt gatt) {
        if (task == this.timeoutTask) {
            this.timeoutTask = null;
            // A slow discovery is not treated as failure. The services the gatt already holds are
            // checked as if discovery had succeeded.
            handleServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        }
    }

    synchronized void onDisconnectTimeout(DisconnectTimeoutTask task, BluetoothGatt gatt) {
        if (task == this.timeoutTask) {
            this.timeoutTask = null;
            handleDisconnected(gatt, BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * Null is tolerated. The cache refresh has to come before close, while the gatt can still be
     * used.
     */
    private void closeGatt(BluetoothGatt g, boolean tryRefresh) {
        if (g == null) {
            return;
        }

        if (tryRefresh) {
            refreshGatt(g);
        }

        g.close();
    }

    /**
     * 通过反射调用隐藏的 BluetoothGatt.refresh() 清除缓存
     */
    private static boolean refreshGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }

        try {
            // The refresh method is not part of the public API, so it is found by name at runtime.
            // Any exception, including a missing method, is logged and gives false.
            return (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 向终端引导状态改变事件
     * @param s 新状态
     * @param status BLE 状态码
     */
    private synchronized void notifyStateChanged(ConnState s, int status) {
        // Runs on the caller's thread while the monitor is held, so listener code runs inside the
        // lock. Because the lock is reentrant, calling back into this connection from the same
        // thread works.
        switch (s) {
            case CONNECTING: {
                if (listener != null) {
                    listener.onConnecting(this, status);
                }
                break;
            }

            case DISCONNECTED: {
                if (listener != null) {
                    listener.onDisconnected(this, status);
                }
                break;
            }

            case DISCONNECTING: {
                if (listener != null) {
                    listener.onDisconnecting(this, status);
                }
                break;
            }

            case CONNECTED: {
                if (listener != null) {
                    listener.onConnected(this, status);
                }
                break;
            }
        }
    }

    /**
     * 向终端返回引导数
     * @param data
     */
    private synchronized void notifyData(final byte[] data) {
        Log.v(TAG, "data: xxx");

        // Posting means the listener is called after the monitor is released, in posting order,
        // and the listener field is read at delivery time.
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onData(GattConnection.this, data);
                }
            }
        });
    }

    /**
     * 向终端返回引导数
     * @param packet
     */
    private synchronized void notifyPacket(final BasePacket packet) {
        // Type, command and sequence are logged only for FunDoPackets, before delivery is posted
        // the same way as in notifyData.
        if (packet instanceof FunDoPacket) {
            FunDoPacket p = (FunDoPacket)packet;
            Log.v(TAG, String.format("data: 0x%02X 0x%02X 0x%04X",
                    p.getType(), p.getCommand(), p.getSequence()));
        } else {
            Log.v(TAG, "data: xxx x");
        }

        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPacket(GattConnection.this, packet);
                }
            }
        });
    }

    /**
     * 应答特征的读
     * @param gatt
     * @param characteristic
     * @param status
     * @param value
     */
    private synchronized void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status, final byte[] value) {
    }

    /**
     * 应答特征的写
     * @param gatt
     * @param characteristic
     * @param status
     * @param value
     */
    private synchronized void handleCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status, final byte[] value) {
        // The callback is tied to the head chunk by content; a callback whose value differs from
        // it is ignored. For example, a 45-byte payload at mtu 23 is sent as chunks of 20, 20 and
        // 5, and each successful callback removes the head and writes the next.
        byte[] chunk = writeQueue.peek();
        if (chunk == null || !Arrays.equals(value, chunk)) {
            return;
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // 写成功后继续发送待发的内容
            writeQueue.poll();
            if (currentRequest != null) {
                // Every confirmed chunk re-arms the timeout. The request is still in INIT, so each
                // chunk gets the short timeout.
                scheduleTimeout(currentRequest);
            }

            chunk = writeQueue.peek();
            if (chunk != null) {
                try {
                    writeBytes(chunk);
                } catch (Throwable t) {
                    // If the next write cannot be started, the request fails at once, and
                    // markFailed may retry it from its first chunk.
                    if (currentRequest != null) {
                        markFailed(currentRequest, t);
                    }
                }

                return;
            }

            // 标记当前请求并发送成功：有没有响应都是成功
            if (currentRequest != null) {
                // After the last chunk the request becomes SENT and waits for a reply under the
                // longer timeout. Requests that expect no reply are completed right away, and
                // markDone moves on to the next request.
                markSent(currentRequest);

                // 没有响应的请求此处直接就成功
                if (!currentRequest.expectsResponse()) {
                    markDone(currentRequest);
                }
            }

            return;
        }

        // 写失败特的处理
        if (currentRequest != null) {
            // A failed status fails the current request. Its remaining chunks are then cleared in
            // markFailed.
            markFailed(currentRequest, new IOException("onCharacteristicWrite status[" + status + "]" + GattConnection.getStatusName(status)));
        }
    }

    /**
     * notify 特征的处理
     * @param gatt
     * @param characteristic
     * @param bytes
     */
    private synchronized void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] bytes) {
        // The parser gets the new bytes once, then null, which drains any further complete results
        // it has buffered. The loop ends when feed returns null, so one notification holding two
        // packets gives two passes.
        Object obj;
        byte[] raw = bytes;
        while ((obj = parser.feed(raw)) != null) {
            raw = null;

            if (obj instanceof byte[]) {
                final byte[] data = (byte[])obj;
                notifyData(data);
                continue;
            }

            if (obj instanceof FunDoPacket) {
                final FunDoPacket p = (FunDoPacket)obj;

                // 根据命令，符合马上进行应答请求
                if (currentRequest != null && currentRequest.matches(p)) {
                    // A matching packet is added to the current request's reply. isComplete
                    // decides whether it was the last one, in which case the request finishes;
                    // otherwise the timeout is pushed back.
                    currentRequest.recordPacket(p);

                    // 是否收到响应的最后一包
                    if (currentRequest.isComplete()) {
                        markDone(currentRequest);
                    } else {
                        // 非最后一包，需要更新超时时间
                        scheduleTimeout(currentRequest);
                    }
                } else {
                    // Packets that no current request claims, including unsolicited ones, go to
                    // the listener instead.
                    notifyPacket(p);
                }
            }
        }

        // 数据处理到一半，需要更新当前请求超时时间
        if (currentRequest != null) {
            // If the parser holds a partly received packet for the current request, the timeout is
            // extended, so a reply spread over many notifications does not expire midway.
            FunDoPacket t = parser.getCurrent();
            if (t != null && currentRequest.matches(t)) {
                scheduleTimeout(currentRequest);
            }
        }
    }

    /**
     * 描述符读取的应答
     * @param gatt
     * @param descriptor
     * @param bytes
     */
    private synchronized void handleDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status, final byte[] bytes) {
    }

    private synchronized void handleDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status, final byte[] bytes) {
        // Only the CCC descriptor clears the gate, and it does so whatever the write status.
        if (descriptor.getUuid().equals(BleUuids.CLIENT_CHARACTERISTIC_CONFIG_UUID)) {
            pendingFlags &= ~FLAG_DESCRIPTOR_PENDING;
            tryDispatch();
        }
    }

    /**
     * 进行 MTU协商.
     */
    public synchronized boolean requestMtu(int mtu) {
        // Needs a live gatt and API 21 or higher, otherwise false is returned. True only means the
        // request was started; the agreed size arrives later through onMtuChanged.
        boolean result = false;

        if (gatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mtu > MAX_MTU) {
                mtu = MAX_MTU;
            } else if (mtu < MIN_MTU) {
                mtu = MIN_MTU;
            }

            result = gatt.requestMtu(mtu);
        }

        return result;
    }

    /**
     * 设置 设定MTU
     */
    public synchronized void setMtu(int mtu) {
        // Sets the chunk size locally without asking the device, for payloads queued after this
        // call.
        if (mtu > MAX_MTU) {
            mtu = MAX_MTU;
        } else if (mtu < MIN_MTU) {
            mtu = MIN_MTU;
        }

        this.mtu = mtu;
    }

    /**
     * 获取当 MTU
     */
    public synchronized int getMtu() {
        return this.mtu;
    }

    /**
     * 将请求加入请求队列。
     */
    public synchronized void enqueueRequest(GattRequest req) {
        // A fresh completion runnable is installed for each enqueue, so timeouts are tracked per
        // request, and the retry count starts again from its reset value.
        req.setCompletion(new TimeoutRunnable(req));
        req.resetRetries();

        pendingRequests.offer(req);

        tryDispatch();
    }

    /**
     * 如果队列已经准备好则发起新的请求
     */
    private synchronized void tryDispatch() {
        // A request starts only when no connection step is pending and no other request is in
        // flight, so at most one request runs at a time.
        if (pendingFlags != 0 || currentRequest != null) {
            return;
        }

        dispatchNext();
    }

    /**
     * 转向请求队列的下一个请求
     */
    private synchronized void dispatchNext() {
        // Overwrites currentRequest, so callers must already have finished or failed the previous
        // one.
        currentRequest = pendingRequests.poll();
        if (currentRequest == null) {
            return;
        }

        startCurrent();
    }

    /**
     * 开始执行当前请求
     */
    private synchronized void startCurrent() {
        try {
            // Starting in INIT makes the timeout use shortTimeoutMs. Any throw, such as an empty
            // payload, a link that is not connected or a rejected write, goes to markFailed, which
            // may call this method again for a retry.
            currentRequest.state = RequestState.INIT;
            startTransaction(currentRequest);
            byte[] buffer = currentRequest.getPayload();
            queueData(buffer);
        } catch (Throwable t) {
            markFailed(currentRequest, t);
        }
    }

    private synchronized void startTransaction(GattRequest request) {
        // The timeout is armed before any bytes are written, so a write callback that never
        // arrives still ends the request.
        scheduleTimeout(request);
    }

    /**
     * 设置请求超时时间
     * @param request
     *
     */
    private synchronized void scheduleTimeout(GattRequest request) {
        // Any earlier message is cancelled first, so each request has at most one pending timeout.
        // Only the current request is re-armed: shortTimeoutMs while it is in INIT, timeoutMs
        // after that.
        handler.cancel(request.getCompletion());

        if (request == currentRequest) {
            handler.enqueueDelayed(request.getCompletion(),
                    request.state == RequestState.INIT ? request.shortTimeoutMs : request.timeoutMs);
        }
    }

    /**
     * 取消超时定时器
     * @param request
     */
    private synchronized void cancelTimeout(GattRequest request) {
        handler.cancel(request.getCompletion());
    }

    /**
     * 标记请求已经发送、注意此处还未收到应答。
     */
    private synchronized void markSent(final GattRequest request) {
        // END is final: a late write callback cannot bring a finished or failed request back.
        if (request.state == RequestState.END) {
            return;
        }

        // 转为已发送状态
        request.state = RequestState.SENT;

        // 启动接收超时
        scheduleTimeout(request);

        // notifyResult runs on the main looper after the lock is released. The reply, if any, is
        // reported later through markDone.
        post(new Runnable() {
            @Override
            public void run() {
                request.notifyResult(GattConnection.this);
            }
        });
    }

    /**
     * 标记请求已经接收完毕应答.
     */
    private synchronized void markDone(final GattRequest request) {
        // END is set first, so a timeout or duplicate reply that arrives later returns here or in
        // markFailed.
        if (request.state == RequestState.END) {
            return;
        }

        request.state = RequestState.END;
        cancelTimeout(request);

        BasePacket p = request.getPacket();
        if (p instanceof FunDoPacket) {
            FunDoPacket t = (FunDoPacket)p;
            Log.d(TAG, String.format("done: 0x%02X 0x%02X 0x%04X: " + request.getPackets().size(),
                    t.getType(), t.getCommand(), t.getSequence()));
        } else {
            Log.d(TAG, "done: : " + request.getPackets().size());
        }

        // The next request starts before this one's packets are delivered, so its writes do not
        // wait for the listener.
        if (request == currentRequest) {
            dispatchNext();
        }

        post(new Runnable() {
            @Override
            public void run() {
                request.notifyPackets(GattConnection.this);
            }
        });
    }

    /**
     * 标记请求发送失败.
     */
    private synchronized void markFailed(@NonNull final GattRequest request, final Throwable error) {
        // Only the current request is retried. Its state is set back to INIT by startCurrent, and
        // no error is posted for attempts that are retried.
        if (request.state == RequestState.END) {
            return;
        }

        request.state = RequestState.END;
        cancelTimeout(request);

        BasePacket p = request.getPacket();
        if (p instanceof FunDoPacket) {
            FunDoPacket t = (FunDoPacket)p;
            Log.d(TAG, String.format("failure: 0x%02X 0x%02X 0x%04X: " + error.getMessage(),
                    t.getType(), t.getCommand(), t.getSequence()));
        } else {
            Log.d(TAG, "failure: : " + error.getMessage());
        }

        if (request == currentRequest) {
            // Unsent chunks of the failed attempt are dropped, so a retry or the next request
            // starts with its own first chunk.
            writeQueue.clear();
            // While the count returned by incrementRetries stays within getMaxRetries, the same
            // request is restarted. Otherwise the queue moves on and the error is posted.
            if (request.incrementRetries() <= request.getMaxRetries()) {
                startCurrent();
                return;
            }

            dispatchNext();
        }

        post(new Runnable() {
            @Override
            public void run() {
                request.notifyError(GattConnection.this, error);
            }
        });
    }

    /**
     * 分包发送数据
     */
    private synchronized void queueData(byte[] payload) throws Throwable {
        // Null or empty payloads throw, which startCurrent turns into a failure.
        if (payload == null || payload.length == 0) {
            throw new Exception("invalid send data");
        }

        int maxlen = this.mtu - 3; // ATT 头占 3 个字节。

        if (payload.length > maxlen) {
            // Loop runs while i * maxlen < length. With maxlen 20 and 45 bytes it runs for i = 0,
            // 1, 2, giving 20, 20 and 5 bytes, and stops at i = 3.
            for(int i = 0; i * maxlen < payload.length; i++){
                byte[] b = new byte[Math.min(maxlen, payload.length - i * maxlen)];
                System.arraycopy(payload, maxlen * i, b, 0, b.length);
                writeQueue.offer(b);
            }
        } else {
            writeQueue.offer(payload);
        }

        // Only the head chunk is written now. handleCharacteristicWrite sends the rest one at a
        // time as each write is confirmed.
        byte[] buffer = writeQueue.peek();
        if (buffer != null) {
            writeBytes(buffer);
        }
    }

    /**
     * 调用BluetoothGatt.writeCharacteristic(BluetoothGattCharacteristic) 进行发送数据.
     */
    private synchronized void writeBytes(byte[] buffer) throws Throwable {

        // The chunk stays at the head of writeQueue. It is removed only when a successful write
        // callback with the same bytes arrives.
        if (state != ConnState.CONNECTED) {
            Log.w(TAG, "write " + device.getDevice() + ": not connected yet");
            throw new IOException("not connected yet");
        }

        this.writeCharacteristic.setValue(buffer);
        if (!this.gatt.writeCharacteristic(this.writeCharacteristic)) {
            Log.d(TAG, "BluetoothGatt.writeCharacteristic(BluetoothGattCharacteristic) return false");
            throw new IOException("writeCharacteristic failure");
        }
    }

    /**
     * GATT 状态码
     */
    private static final int GATT_INVALID_HANDLE = 0x01;                                    // 无效的句柄
    private static final int GATT_READ_NOT_PERMITTED = 0x02;                                // 读取不被允许
    private static final int GATT_WRITE_NOT_PERMITTED = 0x03;                               // 写不被允许
    private static final int GATT_INVALID_PDU = 0x04;                                       // 无效的PDU
    private static final int GATT_INSUFFICIENT_AUTHENTICATION = 0x05;                       // 认证不足
    private static final int GATT_INSUFFICIENT_AUTH_ALT = 0x05;                             // 认证不足的可替代错误码
    private static final int GATT_INVALID_OFFSET = 0x07;                                    // 无效的偏移
    private static final int GATT_INSUF_AUTHORIZATION = 0x08;                               // 授权不足
    private static final int GATT_PREPARE_Q_FULL = 0x09;                                    // 准备执行状态机队列已满
    private static final int GATT_NOT_FOUND = 0x0a;                                         // 未找到
    private static final int GATT_NOT_LONG = 0x0b;                                          // 非长属性
    private static final int GATT_INSUF_KEY_SIZE = 0x0c;                                    // 密钥大小不足
    private static final int GATT_INVALID_ATTRIBUTE_LENGTH = 0x0d;                          // 无效的属性长度
    private static final int GATT_ERR_UNLIKELY = 0x0e;                                      // 不太可能是这个错误
    private static final int GATT_INSUF_ENCRYPTION = 0x0f;                                  // 加密不足
    private static final int GATT_UNSUPPORT_GRP_TYPE = 0x10;                                // 不支持组类型
    private static final int GATT_INSUF_RESOURCE = 0x11;                                    // 不足的资源

    private static final int GATT_CONN_TERMINATE_PEER_USER = 0x13;                          // 连接终止对等用户
    private static final int GATT_CONN_TERMINATE_LOCAL_HOST = 0x16;                         // 连接终止本地主机
    private static final int GATT_CONN_LMP_TIMEOUT = 0x22;                                  // 连接超时
    private static final int GATT_HCI_ERR_UNACCEPT_CONN_INTERVAL = 0x3b;                    // 连接间隔不允许的HCI错误
    private static final int GATT_CONN_FAIL_ESTABLISH = 0x3e;                               // 连接建立失败

    private static final int GATT_NO_RESOURCES = 0x80;                                      // 没有资源
    private static final int GATT_INTERNAL_ERROR = 0x81;                                    // 内部错误
    private static final int GATT_WRONG_STATE = 0x82;                                       // 错误状态
    private static final int GATT_DB_FULL = 0x83;                                           // 数据库满
    private static final int GATT_BUSY = 0x84;                                              // 繁忙
    public static final int GATT_ERROR = 0x85;                                             // 错误
    private static final int GATT_CMD_STARTED = 0x86;                                       // 命令已启动
    private static final int GATT_ILLEGAL_PARAMETER = 0x87;                                 // 非法参数
    private static final int GATT_PENDING = 0x88;                                           // 等待
    private static final int GATT_AUTH_FAIL = 0x89;                                         // 认证失败
    private static final int GATT_MORE = 0x8a;                                              // 更多
    private static final int GATT_INVALID_CFG = 0x8b;                                       // 无效的配置
    private static final int GATT_SERVICE_STARTED = 0x8c;                                   // 服务已启动
    private static final int GATT_ENCRYPED_NO_MITM = 0x8d;                                  // 已加密但无中间人保护
    private static final int GATT_NOT_ENCRYPTED = 0x8e;                                     // 未加密
    private static final int GATT_CONNECTION_CONGESTED = 0x8F;                              // 连接拥塞

    private static final int GATT_CCC_CFG_ERR_1 = 0xFD;                                     // 描述符配置错误
    private static final int GATT_CCC_CFG_ERR_2 = 0xFE;                                     // 描述符配置错误
    private static final int GATT_CCC_CFG_ERR_3 = 0xFF;                                     // 描述符配置错误

    private static final int GATT_CONN_CANCEL = 0x0100;                                     // 连接取消
    private static final int GATT_FAILURE = 0x0101;                                         // 失败

    /**
     * Names are used only in log lines. When a code is put twice, the later name replaces the
     * earlier one; for example GATT_INSUF_ENCRYPTION is logged as GATT_INSUFFICIENT_ENCRYPTION.
     */
    private static final SparseArrayCompat<String> GATT_STATUS_NAMES = new SparseArrayCompat<>();
    static {

        GATT_STATUS_NAMES.put(BluetoothGatt.GATT_SUCCESS,                       "GATT_SUCCESS");
        GATT_STATUS_NAMES.put(GATT_INVALID_HANDLE,                              "GATT_INVALID_HANDLE");
        GATT_STATUS_NAMES.put(GATT_WRITE_NOT_PERMITTED,                         "GATT_WRITE_NOT_PERMIT");

        GATT_STATUS_NAMES.put(GATT_READ_NOT_PERMITTED,                          "GATT_READ_NOT_PERMITTED");
        GATT_STATUS_NAMES.put(GATT_WRITE_NOT_PERMITTED,                         "GATT_WRITE_NOT_PERMITTED");
        GATT_STATUS_NAMES.put(GATT_INVALID_PDU,                                 "GATT_INVALID_PDU");

        GATT_STATUS_NAMES.put(GATT_INSUFFICIENT_AUTHENTICATION,                 "GATT_INSUFFICIENT_AUTHENTICATION");
        GATT_STATUS_NAMES.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED,         "GATT_REQUEST_NOT_SUPPORTED");
        GATT_STATUS_NAMES.put(GATT_INVALID_OFFSET,                              "GATT_INVALID_OFFSET");

        GATT_STATUS_NAMES.put(GATT_INSUF_AUTHORIZATION,                         "GATT_INSUF_AUTHORIZATION");
        GATT_STATUS_NAMES.put(GATT_PREPARE_Q_FULL,                              "GATT_PREPARE_Q_FULL");
        GATT_STATUS_NAMES.put(GATT_NOT_FOUND,                                   "GATT_NOT_FOUND");

        GATT_STATUS_NAMES.put(GATT_NOT_LONG,                                    "GATT_NOT_LONG");
        GATT_STATUS_NAMES.put(GATT_INSUF_KEY_SIZE,                              "GATT_INSUF_KEY_SIZE");
        GATT_STATUS_NAMES.put(GATT_INVALID_ATTRIBUTE_LENGTH,                    "GATT_INVALID_ATTRIBUTE_LENGTH");

        GATT_STATUS_NAMES.put(GATT_ERR_UNLIKELY,                                "GATT_ERR_UNLIKELY");
        GATT_STATUS_NAMES.put(GATT_INSUF_ENCRYPTION,                            "GATT_INSUF_ENCRYPTION");
        GATT_STATUS_NAMES.put(GATT_INSUF_ENCRYPTION,                            "GATT_INSUFFICIENT_ENCRYPTION");

        GATT_STATUS_NAMES.put(GATT_UNSUPPORT_GRP_TYPE,                          "GATT_UNSUPPORT_GRP_TYPE");
        GATT_STATUS_NAMES.put(GATT_INSUF_RESOURCE,                              "GATT_INSUF_RESOURCE");

        GATT_STATUS_NAMES.put(GATT_CONN_TERMINATE_PEER_USER,                    "GATT_CONN_TERMINATE_PEER_USER");

        GATT_STATUS_NAMES.put(GATT_CONN_TERMINATE_LOCAL_HOST,                   "GATT_CONN_TERMINATE_LOCAL_HOST");
        GATT_STATUS_NAMES.put(GATT_CONN_LMP_TIMEOUT,                            "GATT_CONN_LMP_TIMEOUT");
        GATT_STATUS_NAMES.put(GATT_HCI_ERR_UNACCEPT_CONN_INTERVAL,              "GATT_HCI_ERR_UNACCEPT_CONN_INTERVAL");

        GATT_STATUS_NAMES.put(GATT_CONN_FAIL_ESTABLISH,                         "GATT_CONN_FAIL_ESTABLISH");
        GATT_STATUS_NAMES.put(GATT_NO_RESOURCES,                                "GATT_NO_RESOURCES");
        GATT_STATUS_NAMES.put(GATT_INTERNAL_ERROR,                              "GATT_INTERNAL_ERROR");

        GATT_STATUS_NAMES.put(GATT_WRONG_STATE,                                 "GATT_WRONG_STATE");
        GATT_STATUS_NAMES.put(GATT_DB_FULL,                                     "GATT_DB_FULL");
        GATT_STATUS_NAMES.put(GATT_BUSY,                                        "GATT_BUSY");

        GATT_STATUS_NAMES.put(GATT_ERROR,                                       "GATT_ERROR");
        GATT_STATUS_NAMES.put(GATT_CMD_STARTED,                                 "GATT_CMD_STARTED");
        GATT_STATUS_NAMES.put(GATT_ILLEGAL_PARAMETER,                           "GATT_ILLEGAL_PARAMETER");

        GATT_STATUS_NAMES.put(GATT_PENDING,                                     "GATT_PENDING");
        GATT_STATUS_NAMES.put(GATT_AUTH_FAIL,                                   "GATT_AUTH_FAIL");
        GATT_STATUS_NAMES.put(GATT_MORE,                                        "GATT_MORE");

        GATT_STATUS_NAMES.put(GATT_INVALID_CFG,                                 "GATT_INVALID_CFG");
        GATT_STATUS_NAMES.put(GATT_SERVICE_STARTED,                             "GATT_SERVICE_STARTED");
        GATT_STATUS_NAMES.put(GATT_ENCRYPED_NO_MITM,                            "GATT_ENCRYPED_NO_MITM");

        GATT_STATUS_NAMES.put(GATT_NOT_ENCRYPTED,                               "GATT_NOT_ENCRYPTED");
        GATT_STATUS_NAMES.put(GATT_CONNECTION_CONGESTED,                        "GATT_CONNECTION_CONGESTED");
        GATT_STATUS_NAMES.put(GATT_CCC_CFG_ERR_1,                               "GATT_CCC_CFG_ERR");

        GATT_STATUS_NAMES.put(GATT_CCC_CFG_ERR_2,                               "GATT_CCC_CFG_ERR");
        GATT_STATUS_NAMES.put(GATT_CCC_CFG_ERR_3,                               "GATT_CCC_CFG_ERR");
        GATT_STATUS_NAMES.put(GATT_CONN_CANCEL,                                 "GATT_CONN_CANCEL");
        GATT_STATUS_NAMES.put(GATT_FAILURE,                                     "GATT_FAILURE");
    }

    private static final SparseArrayCompat<String> CONN_STATE_NAMES = new SparseArrayCompat<>();
    static {
        CONN_STATE_NAMES.put(BluetoothProfile.STATE_DISCONNECTED,           "STATE_DISCONNECTED");
        CONN_STATE_NAMES.put(BluetoothProfile.STATE_CONNECTING,             "STATE_CONNECTING");
        CONN_STATE_NAMES.put(BluetoothProfile.STATE_CONNECTED,              "STATE_CONNECTED");
        CONN_STATE_NAMES.put(BluetoothProfile.STATE_DISCONNECTING,          "STATE_DISCONNECTING");
    }

    /**
     * Returns null for codes not in the table, which string concatenation prints as null.
     */
    public static String getStatusName(int status) {
        return GATT_STATUS_NAMES.get(status);
    }

    public static String getStateName(int state) {
        return CONN_STATE_NAMES.get(state);
    }

    /**
     * 向 UI 线程 发送消息
     */
    private void post(@NonNull Runnable runnable) {
        // Runs the task later on the main looper. Nothing runs if the connection has already been
        // collected.
        handler.enqueue(runnable);
    }

    private void postDelayed(@NonNull Runnable runnable, long delayMillis) {
        handler.enqueueDelayed(runnable, delayMillis);
    }

    /**
     * Null is allowed, so callers can pass timeoutTask without checking. Only pending messages for
     * that runnable instance are removed.
     */
    private void cancelCallback(@Nullable Runnable runnable) {
        if (runnable == null) {
            return;
        }

        handler.cancel(runnable);
    }
}
