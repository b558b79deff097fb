/*
 * Drives a type-2 watch through the shared WearableManager instance, with no GATT involved. setUp
 * installs a Watch with the device's address that records each command head and payload, and
 * registers a listener that appends every callback argument to a list. Tests connect, send,
 * receive or break the link, then compare those lists with the expected state sequence 2, 3, and 4
 * at the end. The main looper must be idled before checking callbacks the manager posts. Since
 * getInstance returns one shared object, tearDown clears the watch and remote device that a test
 * left behind.
 */
package com.valbelia.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A MediaTek wearable (type 2) watch, through the WearableManager stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WearableWatchTest {
    /**
     * Filled in call order by the listener below, so tests can compare whole sequences.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private final List<byte[]> commands = new ArrayList<>();
    private final List<String> watchHeads = new ArrayList<>();
    private final List<byte[]> watchPayloads = new ArrayList<>();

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
        }

        @Override
        public void onCommand_d2a(byte[] data) {
            commands.add(data);
        }
    };

    private final WearableManager wearable = WearableManager.getInstance();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private KCTBluetoothManager bluetooth;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("C0:FF:EE:00:00:21");
        // device is read when getAddress is called, so the watch always reports the address of
        // this test's device.
        wearable.setWatch(new WearableManager.Watch() {
            @Override
            public String getAddress() {
                return device.getAddress();
            }

            @Override
            public void onCommand(String cmd, byte[] data) {
                watchHeads.add(cmd);
                watchPayloads.add(data);
            }
        });
        bluetooth = new KCTBluetoothManager(RuntimeEnvironment.getApplication());
        bluetooth.addConnectListener(listener);
    }

    @After
    public void tearDown() {
        bluetooth.release();
        // The singleton outlives the test, so both the watch and the remote device are cleared.
        wearable.setWatch(null);
        wearable.setRemoteDevice(null);
    }

    private void connect() {
        // The device is given type 2 and no name; connect returns true once it accepts the
        // request, and idle runs the work it posted.
        assertTrue(bluetooth.connect(new BluetoothLeDevice(device, -40, null, 2)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String command) {
        bluetooth.sendCommand_a2d(command.getBytes(StandardCharsets.UTF_8), true, null);
    }

    @Test
    public void connectSendReceiveAndDisconnect() {
        connect();
        assertEquals(List.of(2, 3), states);
        assertEquals(List.of(device), devices);
        // A type-2 device opens no GATT connection; the link goes only through the wearable
        // manager.
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        assertEquals(2, bluetooth.getDeviceType());

        // The head is the text up to and including the fifth space, "AT+SET 1 2 3 4 "; everything
        // after it, spaces included, is the payload.
        send("AT+SET 1 2 3 4 payload with spaces");
        assertEquals(List.of("AT+SET 1 2 3 4 "), watchHeads);
        assertArrayEquals("payload with spaces".getBytes(StandardCharsets.UTF_8), watchPayloads.get(0));
        byte[] binary = "AT+BIN 1 2 3 4 \u0080\u00ff ".getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(bluetooth.sendCommand_a2d(binary, true, null));
        assertEquals("AT+BIN 1 2 3 4 ", watchHeads.get(1));
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xFF, 0x20}, watchPayloads.get(1));

        // Data from the watch reaches onCommand_d2a only after the main looper runs.
        wearable.receiveFromWatch(new byte[]{7, 8});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, commands.size());
        assertArrayEquals(new byte[]{7, 8}, commands.get(0));

        // disconnect reports 4 at once, with no looper idle needed.
        bluetooth.disconnect();
        assertEquals(List.of(2, 3, 4), states);
    }

    @Test
    public void stateChangeForAnotherDeviceIsRefused() {
        connect();
        // Records the states that the wearable manager itself goes through.
        List<Integer> linkStates = new ArrayList<>();
        WearableListener link = new WearableListener() {
            @Override
            public void onConnectChange(int oldState, int newState) {
                linkStates.add(newState);
            }

            @Override
            public void onDeviceChange(BluetoothDevice device) {
            }

            @Override
            public void onDeviceScan(BluetoothDevice device) {
            }

            @Override
            public void onModeSwitch(int mode) {
            }
        };
        wearable.registerWearableListener(link);
        // The remote device becomes another address, and removing the watch then changes state for
        // that device; the manager's own state and listener must stay at connected (3).
        wearable.setRemoteDevice(adapter.getRemoteDevice("C0:FF:EE:00:00:22"));
        wearable.setWatch(null);
        wearable.unregisterWearableListener(link);

        assertEquals(List.of(2, 3), states);
        assertEquals(3, bluetooth.getConnectState());
        assertTrue("the manager dropped the other device's link", linkStates.contains(WearableManager.STATE_NONE));
    }

    @Test
    public void stateChangeAfterDisconnectIsRefused() {
        connect();
        bluetooth.disconnect();
        // A link that comes up after disconnect must neither report a state nor pass on the
        // watch's data.
        wearable.connect();

        assertEquals(List.of(2, 3, 4), states);
        wearable.receiveFromWatch(new byte[]{1});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(commands.isEmpty());
    }

    @Test
    public void failedLinkEndsIn4() {
        // With no watch installed the link fails: states go 2 then 4, and sending returns false.
        wearable.setWatch(null);
        connect();

        assertEquals(List.of(2, 4), states);
        assertFalse(bluetooth.sendCommand_a2d(new byte[]{1}, true, null));
    }

    @Test
    public void lostLinkEndsIn4() {
        connect();
        // Removing the watch after a connection counts as a lost link and reports 4.
        wearable.setWatch(null);

        assertEquals(List.of(2, 3, 4), states);
    }

    @Test
    public void releaseTakesTheControllersAndListenerOff() {
        connect();
        bluetooth.release();
        // Taken after release, so any state release itself reports is excluded and only later
        // changes would differ.
        List<Integer> released = new ArrayList<>(states);

        wearable.connect();
        wearable.receiveFromWatch(new byte[]{1});
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(commands.isEmpty());
        assertEquals(released, states);
    }
}
