/*
 * Stand-in for a BLE (type 1) watch, for the example and the tests: it plays the watch's GATT side
 * over Robolectric's shadow GATT. It takes each connection to its device, offers a service with a
 * notify and a write characteristic and the 2902 descriptor, and answers each FunDo frame written
 * to it with one made by the library's FunDo classes.
 */
package com.valbelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.valbelia.bluetooth.bean.BleUuids;
import com.valbelia.bluetooth.pkt.FunDo.ControlPacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BleWatch {
    /**
     * A watch sends at most this many bytes in one notification.
     */
    public static final int CHUNK = 20;

    private final BluetoothDevice device;
    private final UUID serviceUuid;
    private final int flashId;
    private final int agpsIndex;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FunDoPacket.Parser parser = new FunDoPacket.Parser();

    /**
     * The chunks written to the watch, and the frames they made, in order.
     */
    public final List<byte[]> chunks = new ArrayList<>();
    public final List<FunDoPacket> frames = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean answering = true;
    private int connections;

    public BleWatch(BluetoothDevice device, int flashId, int agpsIndex) {
        this(device, BleUuids.SERVICE_UUID, flashId, agpsIndex);
    }

    /**
     * A watch that offers the given service, with the library's notify and write characteristics.
     */
    public BleWatch(BluetoothDevice device, UUID serviceUuid, int flashId, int agpsIndex) {
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.flashId = flashId;
        this.agpsIndex = agpsIndex;
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Whether frames written to the watch get replies.
     */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public int getConnections() {
        return connections;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    private void accept(BluetoothGatt newGatt) {
        connections++;
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        phone = shadow.getGattCallback();

        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(BleUuids.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleUuids.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(write);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        shadow.setGattCallback(new Link());
        shadow.notifyConnection(device.getAddress());
    }

    /**
     * An advertisement: the service as a 128-bit UUID list, then the complete local name when
     * given, then manufacturer data under company id 0x000B when given.
     */
    public static byte[] advertisement(UUID service, String name, byte[] manufacturerData) {
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        if (name != null) {
            record.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        }
        if (manufacturerData != null) {
            record.put((byte) (3 + manufacturerData.length)).put((byte) 0xFF).putShort((short) 0x000B).put(manufacturerData);
        }
        byte[] bytes = new byte[record.position()];
        System.arraycopy(record.array(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Delivers the watch's advertisement to every LE scan that runs.
     */
    public void advertise(byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, record);
        }
    }

    /**
     * The link drops with a status, such as GATT_ERROR 133.
     */
    public void drop(int status) {
        phone.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Sends a frame to the phone on the watch's own, in chunks.
     */
    public void send(FunDoPacket packet) {
        byte[] bytes = packet.getBytes();
        for (int off = 0; off < bytes.length; off += CHUNK) {
            byte[] chunk = new byte[Math.min(CHUNK, bytes.length - off)];
            System.arraycopy(bytes, off, chunk, 0, chunk.length);
            notifyCharacteristic.setValue(chunk);
            phone.onCharacteristicChanged(gatt, notifyCharacteristic);
        }
    }

    private void received(byte[] chunk) {
        chunks.add(chunk);
        Object result;
        byte[] raw = chunk;
        while ((result = parser.feed(raw)) != null) {
            raw = null;
            if (result instanceof FunDoPacket) {
                final FunDoPacket frame = (FunDoPacket) result;
                frames.add(frame);
                if (answering && frame.isAckDisabled()) {
                    handler.post(() -> send(replyTo(frame)));
                }
            }
        }
    }

    /**
     * The reply takes the request's sequence and the next command when that one answers it, else
     * the same command; the handshake's reply carries the flash id and the AGPS index.
     */
    private FunDoPacket replyTo(FunDoPacket request) {
        int command = request.getCommand() + 1;
        byte[] payload = request.getPayload();
        if (request instanceof ControlPacket && ((ControlPacket) request).getKey() == ControlPacket.KEY_HANDSHAKE) {
            payload = new byte[]{0, (byte) (flashId >> 8), (byte) flashId, (byte) agpsIndex};
        }
        FunDoPacket reply = reply(request, command, payload);
        return request.matches(reply) ? reply : reply(request, request.getCommand(), payload);
    }

    private static FunDoPacket reply(FunDoPacket request, int command, byte[] payload) {
        return FunDoPacket.Factory.create(request.getType(), command, false, false, false,
                request.getSequence(), payload, null, null);
    }

    /**
     * Passes every event on to the phone, seeing each chunk written first.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                received(c.getValue().clone());
            }
            phone.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            phone.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            phone.onMtuChanged(g, mtu, status);
        }
    }
}
