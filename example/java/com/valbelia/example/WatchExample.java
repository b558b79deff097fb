/*
 * Drives KCTBluetoothManager through one whole session on Robolectric's main looper: it enables
 * the shadow adapter, scans until BleWatch's advertisement reports a device, connects to it, sends
 * one Type2Packet command, then disconnects and releases. Each step only posts work, so idle()
 * follows each one to run the tasks that are due. The listener prints every callback and keeps the
 * scanned device for connect.
 */
package com.valbelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BleUuids;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.pkt.FunDo.Type2Packet;
import com.valbelia.bluetooth.utils.HexUtils;
import com.valbelia.stubs.BleWatch;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, under Robolectric, against the watch stand-in: scan, connect, send one command,
 * print what comes back. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchExample {
    /**
     * Set by onScanDevice and passed to connect; it stays null if no advertisement is heard while
     * scanning is on.
     */
    private BluetoothLeDevice found;

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        BleWatch watch = new BleWatch(device, 0x1234, 5);

        KCTBluetoothManager bluetooth = new KCTBluetoothManager(app);
        bluetooth.addConnectListener(new IConnectListener() {
            @Override
            public void onConnectState(int state) {
                System.out.println("connect state: " + state);
            }

            @Override
            public void onConnectDevice(BluetoothDevice d) {
                System.out.println("connected to " + d.getAddress());
            }

            @Override
            public void onScanDevice(BluetoothLeDevice d) {
                System.out.println("found " + d.getAddressString() + ", type " + d.getDeviceType());
                found = d;
            }

            @Override
            public void onCommand_d2a(byte[] data) {
                System.out.println("watch says: " + HexUtils.encodeHexString(data));
            }
        });

        bluetooth.scanDevice(true);
        idle(300);
        // Advertised while scanning is on, so the scan callback sees it; idle(0) then runs the
        // tasks already due without moving the clock.
        watch.advertise(BleWatch.advertisement(BleUuids.BLE_PRIMARY_SERVICE, "Watch", null));
        idle(0);
        bluetooth.scanDevice(false);
        idle(300);

        bluetooth.connect(found);
        idle(1000);
        System.out.println("AGPS index from the handshake: " + bluetooth.getAgpsIndex());

        // Builds the framed bytes for command 44 with a three-byte payload; they are printed
        // before sending so the output shows the request next to the reply.
        byte[] command = Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_44).setPayload(new byte[]{1, 2, 3}).buildBytes();
        System.out.println("sending: " + HexUtils.encodeHexString(command));
        bluetooth.sendCommand_a2d(command, true, null);
        idle(1000);

        bluetooth.disconnect();
        idle(2000);
        bluetooth.release();
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; 0 runs only the
     * tasks already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
