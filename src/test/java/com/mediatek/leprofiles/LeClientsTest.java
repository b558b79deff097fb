/*
 * Robolectric tests of the manager's client roles. setUp builds fake watch GATT services
 * (immediate alert, link loss, battery, heart rate, pedometer) and an interceptor that hands them
 * to whichever client connects. connect runs init with a flag mask and completes both connections,
 * and each test then drives the manager and reads back what was written to the watch or delivered
 * to a listener. Notifications are injected by calling the client's GATT callback directly.
 * LeTestSupport.reset is called first in every setUp, before the shared getInstance manager is
 * touched.
 */
package com.mediatek.leprofiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.mediatek.leprofiles.fmppxp.PxpGattClientProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MediaTek LE profiles, the watch's side: the LE clients on a watch that connects to the phone's LE server,
 * played here over the shadow GATT.
 */
@RunWith(RobolectricTestRunner.class)
public class LeClientsTest {
    private Application app;
    private LocalBluetoothLEManager manager;
    private BluetoothDevice watch;
    /**
     * Set by the interceptor when the manager opens its client connection. It must already be set
     * when connect reaches shadowOf(gatt), so the client connection has to open in response to the
     * server connection event.
     */
    private BluetoothGatt gatt;
    /**
     * These same service objects are what the shadow GATT serves, so values the client writes can
     * be read back through characteristic().
     */
    private final List<BluetoothGattService> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        LeTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        manager = LocalBluetoothLEManager.getInstance();
        watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:61");
        // Immediate alert takes writes without response, while link loss takes plain writes that
        // expect a response.
        service(LeUuids.IMMEDIATE_ALERT_SERVICE, LeUuids.ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        service(LeUuids.LINK_LOSS_SERVICE, LeUuids.ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        service(LeUuids.BATTERY_SERVICE, LeUuids.BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY).setValue(new byte[]{80});
        service(LeUuids.HEART_RATE_SERVICE, LeUuids.HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service(LeUuids.PEDOMETER_SERVICE, LeUuids.PEDOMETER_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadowOf(watch).setGattConnectionInterceptor(g -> {
            gatt = g;
            // Runs for every intercepted connection and registers all services, so discovery finds
            // them whatever flags init was given.
            services.forEach(shadowOf(g)::addDiscoverableService);
        });
    }

    private BluetoothGattCharacteristic service(UUID service, UUID characteristic, int properties) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic, properties, 0);
        // Every characteristic carries a client characteristic configuration descriptor, which is
        // where a client writes to subscribe to notifications.
        c.addDescriptor(new BluetoothGattDescriptor(LeUuids.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        services.add(s);
        return c;
    }

    /**
     * Linear search by service UUID. It returns null when no such service was built, and
     * getCharacteristic gives null for an unknown characteristic.
     */
    private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(service)) {
                return s.getCharacteristic(characteristic);
            }
        }
        return null;
    }

    /**
     * init with the flags, then the watch connects to the phone's server and takes the client
     * connection that follows.
     */
    private void connect(int flags) throws Exception {
        manager.init(app, flags);
        LeTestSupport.awaitInit(manager);
        // ctsServer is dereferenced here, which is why every test includes flag 0x10. Without that
        // flag the field is null, as eachFlagOpensItsOwnServer shows.
        LeServer server = manager.ctsServer;
        shadowOf(server.getGattServer()).notifyConnection(watch);
        shadowOf(gatt).notifyConnection(watch.getAddress());
    }

    private void notifyFromWatch(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(service, characteristic);
        c.setValue(value);
        // Calls the client's callback directly, as if the watch had notified; the client itself
        // writes nothing.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    @Test
    public void findTargetWritesTheAlertLevelAndTheFindMeStatus() throws Exception {
        // 0x10 gives the server that connect needs, and 0x1 the find-me client.
        connect(0x10 | 0x1);

        manager.findTargetDevice(2);
        assertArrayEquals(new byte[]{2}, characteristic(LeUuids.IMMEDIATE_ALERT_SERVICE, LeUuids.ALERT_LEVEL).getValue());
        // The find-me status follows level 2 as 2, but level 0 is recorded as 1, not 0.
        assertEquals(2, PxpFmStatusRegister.getInstance().getFindMeStatus());

        manager.findTargetDevice(0);
        assertArrayEquals(new byte[]{0}, characteristic(LeUuids.IMMEDIATE_ALERT_SERVICE, LeUuids.ALERT_LEVEL).getValue());
        assertEquals(1, PxpFmStatusRegister.getInstance().getFindMeStatus());
    }

    @Test
    public void proximityCallsReachTheWatchOrTheirListener() throws Exception {
        connect(0x10 | 0x4);
        BluetoothGattCharacteristic immediate = characteristic(LeUuids.IMMEDIATE_ALERT_SERVICE, LeUuids.ALERT_LEVEL);

        // With these parameters the link-loss alert level written to the watch is 2.
        manager.updatePxpParams(true, true, 10, 5, true, 1000, 4);
        assertArrayEquals(new byte[]{2}, characteristic(LeUuids.LINK_LOSS_SERVICE, LeUuids.ALERT_LEVEL).getValue());

        List<Integer> alerts = new ArrayList<>();
        // Once a customer processor is set, an alert change reaches it and is still written to the
        // immediate alert level.
        manager.setCustomerPxpEventProcessor(alerts::add);
        manager.notifyPxpAlertChanged(1);
        assertEquals(List.of(1), alerts);
        assertArrayEquals(new byte[]{1}, immediate.getValue());

        manager.stopRemotePxpAlert(watch);
        assertArrayEquals(new byte[]{0}, immediate.getValue());

        manager.findTargetDevice(2);
        assertArrayEquals("flag 0x4 brings the find-me client too", new byte[]{2}, immediate.getValue());
    }

    @Test
    public void calibrationPolishesTheRssi() throws Exception {
        connect(0x10 | 0x4);
        List<String> answers = new ArrayList<>();

        // The first calibration, before any polisher is set, answers with the raw RSSI, -60, under
        // id 7. After switching to the average policy with 2 and 3.0f, the answers become -57, and
        // then -62 once the RSSI drops to -70. So the polished value is reported, not the raw
        // reading.
        shadowOf(gatt).setRssi(-60);
        manager.calibrateAlertThreshold((id, threshold) -> answers.add(id + ":" + threshold), 7);
        manager.setRssiPolisherParameters(PxpGattClientProxy.RSSI_POLICY_AVERAGE, 2, 3.0f);
        manager.calibrateAlertThreshold((id, threshold) -> answers.add(id + ":" + threshold), 8);
        shadowOf(gatt).setRssi(-70);
        manager.calibrateAlertThreshold((id, threshold) -> answers.add(id + ":" + threshold), 9);

        assertEquals(List.of("7:-60", "8:-57", "9:-62"), answers);
    }

    @Test
    public void batteryLevelReadAndNotified() throws Exception {
        connect(0x10 | 0x8);
        List<Integer> levels = new ArrayList<>();

        // 80 is the battery value given in setUp, and it reaches the listener before the first
        // notification. The 70 notified after unregistering is not delivered.
        manager.registerBatteryLevelListener(levels::add);
        notifyFromWatch(LeUuids.BATTERY_SERVICE, LeUuids.BATTERY_LEVEL, new byte[]{75});
        manager.unregisterBatteryLevelListener();
        notifyFromWatch(LeUuids.BATTERY_SERVICE, LeUuids.BATTERY_LEVEL, new byte[]{70});

        assertEquals(List.of(80, 75), levels);
    }

    @Test
    public void heartRateInBothWidths() throws Exception {
        connect(0x10 | 0x80);
        List<Integer> rates = new ArrayList<>();

        manager.registerHRListener(rates::add);
        // In the Heart Rate Measurement format, a clear bit 0 in the flags byte means an 8-bit
        // rate (72). A set bit means a 16-bit little-endian rate: 0x34 + 0x01 * 256 = 308. The
        // third value has the 16-bit flag but only one byte, and the expected list shows it
        // dropped.
        notifyFromWatch(LeUuids.HEART_RATE_SERVICE, LeUuids.HEART_RATE_MEASUREMENT, new byte[]{0, 72});
        notifyFromWatch(LeUuids.HEART_RATE_SERVICE, LeUuids.HEART_RATE_MEASUREMENT, new byte[]{1, 0x34, 0x01});
        notifyFromWatch(LeUuids.HEART_RATE_SERVICE, LeUuids.HEART_RATE_MEASUREMENT, new byte[]{1, 0x34});
        manager.unregisterHRListener();
        notifyFromWatch(LeUuids.HEART_RATE_SERVICE, LeUuids.HEART_RATE_MEASUREMENT, new byte[]{0, 90});

        assertEquals(List.of(72, 308), rates);
    }

    @Test
    public void pedometerData() throws Exception {
        connect(0x10 | 0x40);
        List<byte[]> data = new ArrayList<>();

        manager.registerPDMSListener(data::add);
        // Pedometer bytes are delivered as they are, and the notification sent after unregistering
        // is not delivered.
        notifyFromWatch(LeUuids.PEDOMETER_SERVICE, LeUuids.PEDOMETER_DATA, new byte[]{1, 2, 3, 4});
        manager.unregisterPDMSListener();
        notifyFromWatch(LeUuids.PEDOMETER_SERVICE, LeUuids.PEDOMETER_DATA, new byte[]{5});

        assertEquals(1, data.size());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, data.get(0));
    }

    @Test
    public void callsOfAFlagLeftOutDoNothing() throws Exception {
        // Only the time server and the battery client are enabled, so the find-me, proximity and
        // heart-rate calls below must change nothing.
        connect(0x10 | 0x8);

        manager.findTargetDevice(2);
        manager.updatePxpParams(true, true, 10, 5, true, 1000, 4);
        List<Integer> rates = new ArrayList<>();
        manager.registerHRListener(rates::add);
        notifyFromWatch(LeUuids.HEART_RATE_SERVICE, LeUuids.HEART_RATE_MEASUREMENT, new byte[]{0, 72});

        // Null means no value was ever written to these characteristics, and the find-me status
        // stays at 0.
        assertNull(characteristic(LeUuids.IMMEDIATE_ALERT_SERVICE, LeUuids.ALERT_LEVEL).getValue());
        assertNull(characteristic(LeUuids.LINK_LOSS_SERVICE, LeUuids.ALERT_LEVEL).getValue());
        assertEquals(0, PxpFmStatusRegister.getInstance().getFindMeStatus());
        assertEquals(List.of(), rates);
    }
}
