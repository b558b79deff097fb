/*
 * Robolectric tests that drive KCTBluetoothManager through its public methods against a BleWatch
 * tied to a shadow adapter device. They check what the listener recorded and what the watch
 * received. setUp enables the shadow adapter, builds one manager per test and registers a listener
 * whose four lists collect states, connected devices, scan results and device-to-app commands.
 * Time moves only through idle(ms) on the main looper, so the manager's delays, retries and
 * timeouts fire only when a test advances the clock. Most tests start from connectedWatch, which
 * leaves the link connected with the handshake done.
 */
package com.valbelia.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.valbelia.bluetooth.bean.BleUuids;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.conn.GattConnection;
import com.valbelia.bluetooth.conn.GattRequest;
import com.valbelia.bluetooth.pkt.FunDo.ControlPacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPacket;
import com.valbelia.bluetooth.pkt.FunDo.Type2Packet;
import com.valbelia.bluetooth.pkt.FunDo.Type8Packet;
import com.valbelia.stubs.BleWatch;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Scanning, connecting, sending, bonding, Bluetooth off and the queries, from the public start,
 * against the BLE watch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BleWatchTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    /**
     * Connection states in arrival order; tests compare the whole sequence, for example 2 then 3
     * for a connect and 4 after a drop.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private final List<BluetoothLeDevice> scanned = new ArrayList<>();
    /**
     * Raw bytes handed to onCommand_d2a, which tests parse or compare byte for byte.
     */
    private final List<byte[]> commands = new ArrayList<>();
    private final IConnectListener listener = new IConnectListener() {
        @Override
        public void onConnectState(int state) {
            states.add(state);
        }

        @Override
        public void onConnectDevice(BluetoothDevice device) {
            devices.add(device);
        }

        @Override
        public void onScanDevice(BluetoothLeDevice device) {
            scanned.add(device);
        }

        @Override
        public void onCommand_d2a(byte[] data) {
            commands.add(data);
        }
    };

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private KCTBluetoothManager bluetooth;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be enabled before any connect; connectStateSwitch shows connect returns
        // false once it is disabled.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        bluetooth = new KCTBluetoothManager(app);
        bluetooth.addConnectListener(listener);
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so every manager built in setUp is released.
        bluetooth.release();
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs every message due by then;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private BleWatch connectedWatch() {
        // The watch is built before connect so it is there to answer. Its 0x0102 and 7 come back
        // as the flash id and AGPS index that the handshake test checks.
        BleWatch watch = new BleWatch(device, 0x0102, 7);
        // Device type 1 is accepted; connectStateSwitch shows type 3 is refused.
        assertTrue(bluetooth.connect(new BluetoothLeDevice(device, "W", -40, (byte[]) null, 1)));
        // One second of looper time is enough for the connect and handshake to finish, leaving
        // states at 2 then 3.
        idle(1000);
        return watch;
    }

    private void advertise(BluetoothDevice from, byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            // The record is delivered with RSSI -50 to every registered LE scan callback; with no
            // scan running the loop does nothing.
            callback.onLeScan(from, -50, record);
        }
        // Runs whatever the scan handling posted to the main looper, so results reach the listener
        // before the next advertisement.
        idle(0);
    }

    @Test
    public void scanTellsTheKindsOfAdvertisementApart() {
        bluetooth.scanDevice(true);
        // The scan registers its LE callback only after this idle, so advertising must wait for
        // it.
        idle(300);
        BluetoothDevice dfu = adapter.getRemoteDevice("C0:FF:EE:00:00:02");
        shadowOf(dfu).setName("DfuTarg");
        byte[] proxied = {(byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0, 0, 3};

        advertise(device, BleWatch.advertisement(BleUuids.BLE_PRIMARY_SERVICE, null, null));
        advertise(device, BleWatch.advertisement(BleUuids.WEARABLE_SERVICE, "Wear", null));
        advertise(device, BleWatch.advertisement(BleUuids.PROXY_ADDRESS_SERVICE, "Proxy", proxied));
        // An empty record from a device whose name is set is still reported, in DFU mode, as the
        // last assertion checks.
        advertise(dfu, new byte[0]);
        advertise(device, BleWatch.advertisement(UUID.randomUUID(), "Other", null));
        advertise(device, BleWatch.advertisement(BleUuids.PROXY_ADDRESS_SERVICE, "Short", new byte[]{1, 2}));

        // Six advertisements give four results. The one with a random service UUID is dropped, and
        // so is the proxy one whose payload has only two bytes.
        assertEquals(4, scanned.size());
        assertEquals(1, scanned.get(0).getDeviceType());
        assertEquals(2, scanned.get(1).getDeviceType());
        assertEquals("Wear", scanned.get(1).getName());
        // For the proxy service the reported address comes from the six payload bytes, not from
        // the advertising device.
        assertEquals("C0:FF:EE:00:00:03", scanned.get(2).getAddressString());
        assertEquals(1, scanned.get(2).getDeviceType());
        assertTrue(scanned.get(3).isDfuMode());

        bluetooth.scanDevice(false);
        idle(300);
        // Stopping the scan removes its callback from the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectDoesTheHandshakeAndKeepsItsReplyFromTheApp() throws Exception {
        BleWatch watch = connectedWatch();

        assertEquals(List.of(2, 3), states);
        assertEquals(List.of(device), devices);
        // After connect the watch has received only the handshake ControlPacket. Its reply is used
        // by the manager and not passed on, which is why commands stays empty.
        assertEquals(1, watch.frames.size());
        ControlPacket handshake = (ControlPacket) watch.frames.get(0);
        assertEquals(20, handshake.getKey());
        assertEquals(13156, handshake.getTag());
        assertEquals(7, bluetooth.getAgpsIndex());
        assertEquals(0x0102, gattConnection().getFlashId());
        assertTrue(commands.isEmpty());

        assertEquals(3, bluetooth.getConnectState());
        assertEquals(device, bluetooth.getConnectedDevice());
        assertEquals(1, bluetooth.getDeviceType());
        // Once connected, getLeConnectState returns the connection's default MTU value.
        assertEquals(GattConnection.DEFAULT_MTU, bluetooth.getLeConnectState());

        bluetooth.disconnect();
        // A requested disconnect finishes within two seconds of looper time and adds state 4.
        idle(2000);
        assertEquals(List.of(2, 3, 4), states);
    }

    private GattConnection gattConnection() throws Exception {
        // Reads the private gattConnection field of the manager's BluetoothConnectionManager by
        // reflection, so renaming that field breaks these tests.
        Field field = BluetoothConnectionManager.class.getDeclaredField("gattConnection");
        field.setAccessible(true);
        return (GattConnection) field.get(bluetooth.manager);
    }

    @Test
    public void gattErrorGetsOneReconnect() {
        BleWatch watch = connectedWatch();

        // The first drop with status 133 leads to a second connection and states 2 and 3 again. A
        // second drop with the same status ends at 4 with no third connection, so only one
        // reconnect is made.
        watch.drop(133);
        idle(1000);
        assertEquals(2, watch.getConnections());
        assertEquals(List.of(2, 3, 2, 3), states);

        watch.drop(133);
        idle(1000);
        assertEquals(2, watch.getConnections());
        assertEquals(List.of(2, 3, 2, 3, 4), states);
    }

    @Test
    public void watchWithoutKnownServiceIsDisconnected() {
        // The watch offers only a random service, so the manager goes from 2 to 4 without reaching
        // 3, and sending is refused afterwards.
        new BleWatch(device, UUID.randomUUID(), 0, 0);
        bluetooth.connect(new BluetoothLeDevice(device, "W", -40, (byte[]) null, 1));
        idle(2000);

        assertEquals(List.of(2, 4), states);
        assertFalse(bluetooth.sendCommand_a2d(new byte[]{1}, false, null));
    }

    @Test
    public void connectStateSwitch() {
        BluetoothLeDevice watch = new BluetoothLeDevice(device, "W", -40, (byte[]) null, 1);
        // A device of type 3 and a null device are both refused before any state is reported.
        assertFalse(bluetooth.connect(new BluetoothLeDevice(device, "W", -40, (byte[]) null, 3)));
        assertFalse(bluetooth.connect(null));

        new BleWatch(device, 1, 1);
        assertTrue(bluetooth.connect(watch));
        // A second connect while connecting returns false. Once connected it returns true without
        // adding states.
        assertFalse("already connecting", bluetooth.connect(watch));
        idle(1000);
        assertTrue("already connected", bluetooth.connect(watch));
        assertEquals(List.of(2, 3), states);

        BluetoothDevice other = adapter.getRemoteDevice("C0:FF:EE:00:00:09");
        BleWatch second = new BleWatch(other, 2, 2);
        // Connecting to another device while connected succeeds: the second watch sees one
        // connection, and the last connected device reported is the new one.
        assertTrue(bluetooth.connect(new BluetoothLeDevice(other, "X", -40, (byte[]) null, 1)));
        idle(1000);
        assertEquals(1, second.getConnections());
        assertEquals(other, devices.get(devices.size() - 1));
        assertEquals(3, bluetooth.getConnectState());

        shadowOf(adapter).setEnabled(false);
        assertFalse(bluetooth.connect(watch));
    }

    @Test
    public void commandGoesOutInChunksAndItsReplyReachesTheApp() {
        BleWatch watch = connectedWatch();
        // The payload holds 0 to 29 so that a reordered or missing chunk byte shows up in the
        // comparison.
        byte[] payload = new byte[30];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        byte[] command = Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_44).setPayload(payload).buildBytes();
        int before = watch.chunks.size();

        assertTrue(bluetooth.sendCommand_a2d(command, true, null));
        idle(1000);

        List<byte[]> chunks = watch.chunks.subList(before, watch.chunks.size());
        // The built command is 43 bytes and goes out as 20, 20 and 3; joining the chunks in order
        // must give back the exact command.
        assertEquals(List.of(20, 20, 3), List.of(chunks.get(0).length, chunks.get(1).length, chunks.get(2).length));
        byte[] joined = new byte[command.length];
        System.arraycopy(chunks.get(0), 0, joined, 0, 20);
        System.arraycopy(chunks.get(1), 0, joined, 20, 20);
        System.arraycopy(chunks.get(2), 0, joined, 40, 3);
        assertArrayEquals(command, joined);

        // The watch answers with COMMAND_45 carrying the same payload, and that reply reaches the
        // app exactly once.
        assertEquals(1, commands.size());
        FunDoPacket reply = FunDoPacket.Factory.parse(commands.get(0));
        assertEquals(Type2Packet.COMMAND_45, reply.getCommand());
        assertArrayEquals(payload, reply.getPayload());
    }

    @Test
    public void watchsOwnFrameReachesTheApp() {
        BleWatch watch = connectedWatch();
        FunDoPacket own = Type8Packet.newBuilder().setCommand(Type8Packet.COMMAND_1).setPayload(new byte[]{9}).build();

        // An unrequested Type8 frame from the watch reaches the app unchanged.
        watch.send(own);
        idle(0);

        assertEquals(1, commands.size());
        assertArrayEquals(own.getBytes(), commands.get(0));
    }

    @Test
    public void writeResultReachesTheStateCallback() {
        BleWatch watch = connectedWatch();
        List<Boolean> results = new ArrayList<>();
        // The callback gets one boolean per write: true for the first, and false once the shadow
        // GATT is set to fail writes. sendCommand_a2d still returns true both times.
        bluetooth.setStateCallback(true, results::add);

        assertTrue(bluetooth.sendCommand_a2d(new byte[]{1, 2, 3}, true, null));
        idle(100);
        shadowOf(watch.getGatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertTrue(bluetooth.sendCommand_a2d(new byte[]{4, 5, 6}, true, null));
        idle(100);

        assertEquals(List.of(true, false), results);
    }

    @Test
    public void failedChunkedWriteLeavesNoChunkForTheNextCommand() {
        BleWatch watch = connectedWatch();
        byte[] chunked = Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_44).setPayload(new byte[30]).buildBytes();
        byte[] next = Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_32).buildBytes();

        // The chunked command fails on its first write. After writes succeed again, the next
        // command arrives as exactly one chunk equal to it, so no leftover chunk of the failed
        // command is written.
        shadowOf(watch.getGatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertTrue(bluetooth.sendCommand_a2d(chunked, true, null));
        idle(100);
        shadowOf(watch.getGatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        int before = watch.chunks.size();
        assertTrue(bluetooth.sendCommand_a2d(next, true, null));
        idle(100);

        assertEquals(before + 1, watch.chunks.size());
        assertArrayEquals(next, watch.chunks.get(before));
    }

    @Test
    public void dropReportedAsDisconnectingFirstFailsTheQueueOnce() throws Exception {
        BleWatch watch = connectedWatch();
        // With answering off, the command stays pending for its 10 s timeout. The request enqueued
        // behind it records each failure in errors.
        watch.setAnswering(false);
        bluetooth.sendCommand_a2d(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_44).buildBytes(), true, 10000L);
        List<Throwable> errors = new ArrayList<>();
        gattConnection().enqueueRequest(GattRequest.builder(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_32))
                .setCallback(new GattRequest.GattRequestCallback() {
                    @Override
                    public void onFailure(GattConnection conn, GattRequest request, Throwable e) {
                        errors.add(e);
                    }
                }).build());
        idle(100);
        // Two frames: the handshake and the pending command. The enqueued request is still waiting
        // behind it.
        assertEquals(2, watch.frames.size());

        BluetoothGatt gatt = watch.getGatt();
        // The drop arrives as DISCONNECTING and then DISCONNECTED with status 0. State 4 is
        // reported once, and the queued request fails once, not once per event.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTING);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        idle(100);
        assertEquals(List.of(2, 3, 4), states);
        assertEquals(1, errors.size());

        watch.setAnswering(true);
        // After reconnecting, errors is still 1 and the only new frame is a handshake
        // ControlPacket, so neither request from before the drop is resent.
        assertTrue(bluetooth.connect(new BluetoothLeDevice(device, "W", -40, (byte[]) null, 1)));
        idle(1000);
        assertEquals(1, errors.size());
        assertEquals(3, watch.frames.size());
        assertTrue(watch.frames.get(2) instanceof ControlPacket);
    }

    @Test
    public void unansweredCommandIsRetriedTwiceAfterItsTimeout() {
        BleWatch watch = connectedWatch();
        watch.setAnswering(false);
        byte[] command = Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_32).buildBytes();

        // With a 1000 ms timeout, nothing is resent by 999 ms (two frames). A first retry goes out
        // by 1001 ms (three frames), and in the next 5 s exactly one more (four), so there are two
        // retries in all and nothing reaches the app.
        bluetooth.sendCommand_a2d(command, true, 1000L);
        idle(999);
        assertEquals(2, watch.frames.size());
        idle(2);
        assertEquals(3, watch.frames.size());
        idle(5000);
        assertEquals(4, watch.frames.size());
        assertTrue(commands.isEmpty());

        // once the retries are spent, the next command goes out
        bluetooth.sendCommand_a2d(command, false, null);
        idle(100);
        assertEquals(5, watch.frames.size());
    }

    @Test
    public void replyOfAnotherSequenceGoesToTheAppAsTheWatchsOwn() {
        BleWatch watch = connectedWatch();
        watch.setAnswering(false);
        // Sequence 100 stays pending. A reply carrying 101 does not match and is passed to the app
        // as the watch's own frame. The reply carrying 100 also reaches the app, and nothing is
        // resent, so frames stays at the handshake plus the request.
        FunDoPacket request = Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_44).setSequence(100).build();
        bluetooth.sendCommand_a2d(request.getBytes(), true, 10000L);
        idle(100);

        watch.send(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_45).setSequence(101).build());
        idle(0);
        assertEquals(1, commands.size());

        watch.send(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_45).setSequence(100).build());
        idle(0);
        assertEquals(2, commands.size());
        assertEquals(2, watch.frames.size());
    }

    @Test
    public void bluetoothOffDropsTheLink() {
        connectedWatch();

        // A STATE_OFF broadcast alone ends the link: state 4 is added and later sends are refused.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(2000);

        assertEquals(List.of(2, 3, 4), states);
        assertFalse(bluetooth.sendCommand_a2d(new byte[]{1}, false, null));
    }

    @Test
    public void addDeviceBondsAndConnectsTheHidProfile() {
        HidProfile hid = new HidProfile();
        // HidProfile is registered as the adapter's proxy for profile id 4, which the manager's
        // bond and unbond paths reach.
        shadowOf(adapter).setProfileProxy(4, hid);
        // With bond creation set to succeed, addDevice leaves the device bonded and passes it to
        // the profile's connect.
        shadowOf(device).setCreatedBond(true);

        assertTrue(bluetooth.addDevice(device));
        idle(0);

        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertEquals(List.of(device), hid.connected);
    }

    @Test
    public void removeDeviceOfABondedDeviceThatWontUnbondDisconnectsItsProfile() {
        HidProfile hid = new HidProfile();
        shadowOf(adapter).setProfileProxy(4, hid);
        // The device starts bonded. removeDevice passes it to the profile's disconnect, and
        // removing a device that was never bonded still returns true.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);

        bluetooth.removeDevice(device);
        idle(0);

        assertEquals(List.of(device), hid.disconnected);
        assertTrue(bluetooth.removeDevice(adapter.getRemoteDevice("C0:FF:EE:00:00:0A")));
    }

    /**
     * A HID host profile that records what it is asked to do.
     */
    public static class HidProfile implements BluetoothProfile {
        /**
         * Each list records the devices passed to that call, in order; getConnectedDevices returns
         * the connected list itself.
         */
        final List<BluetoothDevice> connected = new ArrayList<>();
        final List<BluetoothDevice> disconnected = new ArrayList<>();

        public boolean connect(BluetoothDevice d) {
            connected.add(d);
            return true;
        }

        public boolean disconnect(BluetoothDevice d) {
            disconnected.add(d);
            return true;
        }

        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return connected;
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return new ArrayList<>();
        }

        public void onServiceConnected(android.os.IBinder service) {
        }

        public void onServiceDisconnected() {
        }

        public BluetoothAdapter getAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }

        @Override
        public int getConnectionState(BluetoothDevice d) {
            // The state comes only from the connected list, so a device counts as connected after
            // connect and is never taken off by disconnect.
            return connected.contains(d) ? STATE_CONNECTED : STATE_DISCONNECTED;
        }
    }
}
