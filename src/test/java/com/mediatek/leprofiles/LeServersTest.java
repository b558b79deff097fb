/*
 * Robolectric tests of the phone-side GATT servers. init takes a flag mask (0x2 immediate alert,
 * 0x10 current time, 0x20 alert notification, 0x100 time format), and the tests first check which
 * services result. They then play the watch by calling the server callback or the shadow's notify
 * methods, and check the responses sent back. The manager's server objects share one
 * BluetoothGattServer, so the services of every chosen flag and of customized servers appear on it
 * together. Turning Bluetooth off closes that server, and turning it on opens a new one.
 */
package com.mediatek.leprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

import com.mediatek.leprofiles.anp.AnpGattServerProxy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLog;

/**
 * MediaTek LE profiles, the phone's side: the LE servers that init opens, under the shadow GATT server.
 */
@RunWith(RobolectricTestRunner.class)
public class LeServersTest {
    /**
     * Used as both the service UUID and the characteristic UUID of the customized server.
     */
    private static final UUID CUSTOM = UUID.fromString("7d2e0f00-4b1a-4c6f-9e3d-2a5b8c1f0e47");

    private Application app;
    private LocalBluetoothLEManager manager;
    private BluetoothDevice watch;

    @Before
    public void setUp() throws Exception {
        LeTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        manager = LocalBluetoothLEManager.getInstance();
        watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:51");
    }

    /**
     * Collects only the UUIDs, so the comparisons ignore service order and service instances.
     */
    private static Set<UUID> uuids(BluetoothGattServer server) {
        Set<UUID> uuids = new HashSet<>();
        for (BluetoothGattService service : server.getServices()) {
            uuids.add(service.getUuid());
        }
        return uuids;
    }

    private static BluetoothGattCharacteristic characteristic(LeServer server, UUID uuid) {
        return server.getService().getCharacteristic(uuid);
    }

    /**
     * A customized server: one readable characteristic holding {42}.
     */
    private static class CustomServer extends LeServer {
        /**
         * Created once per server, so getService returns the same instance on every call.
         */
        private final BluetoothGattService service = new BluetoothGattService(CUSTOM, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        CustomServer() {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CUSTOM,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(new byte[]{42});
            service.addCharacteristic(c);
        }

        @Override
        public BluetoothGattService getService() {
            return service;
        }
    }

    @Test
    public void initOpensAServerWithExactlyTheChosenServices() throws Exception {
        ArrayList<LeServer> custom = new ArrayList<>();
        CustomServer customServer = new CustomServer();
        custom.add(customServer);
        // Registered before init, so that init includes the custom service in the server it opens.
        manager.addCustomizedLeServers(custom);
        manager.init(app, 0x2 | 0x10 | 0x20 | 0x100);
        LeTestSupport.awaitInit(manager);

        BluetoothGattServer server = manager.fmpServer.getGattServer();
        // Exactly these five services appear: one for each flag plus the custom one. No link-loss
        // or other service is present.
        assertEquals(Set.of(LeUuids.IMMEDIATE_ALERT_SERVICE, LeUuids.CURRENT_TIME_SERVICE, LeUuids.ALERT_NOTIFICATION_SERVICE,
                LeUuids.TIME_FORMAT_SERVICE, CUSTOM), uuids(server));

        ShadowBluetoothGattServer shadow = shadowOf(server);
        // A read request with id 1 at offset 0; the first recorded response is the characteristic
        // value {42}.
        shadow.getGattServerCallback().onCharacteristicReadRequest(watch, 1, 0, characteristic(customServer, CUSTOM));
        assertEquals(42, shadow.getResponses().get(0)[0]);
    }

    @Test
    public void eachFlagOpensItsOwnServer() throws Exception {
        manager.init(app, 0x10);
        LeTestSupport.awaitInit(manager);

        // Only the server object for the given flag is created; the others stay null.
        assertNull(manager.fmpServer);
        assertNull(manager.anpServer);
        assertNull(manager.timeFormatServer);
        assertEquals(Set.of(LeUuids.CURRENT_TIME_SERVICE), uuids(manager.ctsServer.getGattServer()));
    }

    @Test
    public void watchReadsThePhonesTime() throws Exception {
        manager.init(app, 0x10 | 0x100);
        LeTestSupport.awaitInit(manager);
        ShadowBluetoothGattServer shadow = shadowOf(manager.ctsServer.getGattServer());

        Calendar before = Calendar.getInstance();
        // before is taken just ahead of the read, so year, month and day match unless the read
        // crosses midnight.
        shadow.getGattServerCallback().onCharacteristicReadRequest(watch, 1, 0, characteristic(manager.ctsServer, LeUuids.CURRENT_TIME));
        byte[] time = shadow.getResponses().get(0);

        // Current Time layout: the year as little-endian in bytes 0 and 1, the month 1 to 12 in
        // byte 2 (Calendar's month is 0-based, hence the + 1), the day in byte 3 and the day of
        // week in byte 7, 10 bytes in all.
        assertEquals(10, time.length);
        assertEquals(before.get(Calendar.YEAR), (time[0] & 0xFF) | ((time[1] & 0xFF) << 8));
        assertEquals(before.get(Calendar.MONTH) + 1, time[2]);
        assertEquals(before.get(Calendar.DAY_OF_MONTH), time[3]);
        // Calendar counts Sunday as 1 and Monday as 2, while the characteristic uses Monday 1 to
        // Sunday 7. For example, Wednesday is 4 in Calendar and 3 here.
        int dayOfWeek = before.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : before.get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(dayOfWeek, time[7]);

        BluetoothGattCharacteristic format = characteristic(manager.timeFormatServer, LeUuids.TIME_FORMAT);
        // The setting is changed between two reads and each answer follows it, so the format is
        // read at request time rather than fixed at init.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        shadow.getGattServerCallback().onCharacteristicReadRequest(watch, 2, 0, format);
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        shadow.getGattServerCallback().onCharacteristicReadRequest(watch, 3, 0, format);
        assertEquals(12, shadow.getResponses().get(1)[0]);
        assertEquals(24, shadow.getResponses().get(2)[0]);
    }

    @Test
    public void alertLevelStartsAndStopsTheAlerter() throws Exception {
        manager.init(app, 0x2);
        LeTestSupport.awaitInit(manager);
        ShadowBluetoothGattServer shadow = shadowOf(manager.fmpServer.getGattServer());
        BluetoothGattCharacteristic level = characteristic(manager.fmpServer, LeUuids.ALERT_LEVEL);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // Level 2, a high alert, starts vibration, and level 0, no alert, stops it.
        shadow.notifyOnCharacteristicWriteRequest(watch, 1, level, false, false, 0, new byte[]{2});
        assertTrue(shadowOf(vibrator).isVibrating());
        shadow.notifyOnCharacteristicWriteRequest(watch, 2, level, false, false, 0, new byte[]{0});
        assertFalse(shadowOf(vibrator).isVibrating());

        List<Integer> levels = new ArrayList<>();
        // With a customized alerter set, the levels go to it in order and the vibrator stays off.
        manager.setCustomizedAlerter(levels::add);
        shadow.notifyOnCharacteristicWriteRequest(watch, 3, level, false, false, 0, new byte[]{2});
        shadow.notifyOnCharacteristicWriteRequest(watch, 4, level, false, false, 0, new byte[]{0});
        assertEquals(List.of(2, 0), levels);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void customizedAlerterBeforeInitFails() {
        // Clears earlier logs so only this call's output is searched; no init has run since reset.
        ShadowLog.clear();
        manager.setCustomizedAlerter(level -> {
        });

        assertTrue(ShadowLog.getLogsForTag("[refactorPxp][LocalBluetoothLEManager]").stream()
                .anyMatch(log -> log.msg.equals("setCustomizedAlerter failed")));
    }

    /**
     * Keeps the status of each response, which the shadow drops.
     */
    @Implements(BluetoothGattServer.class)
    public static class StatusShadow extends ShadowBluetoothGattServer {
        /**
         * Static because Robolectric creates the shadow instance; the test that uses it clears the
         * list at its start.
         */
        static final List<Integer> statuses = new ArrayList<>();

        @Implementation
        @Override
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            statuses.add(status);
            return super.sendResponse(device, requestId, status, offset, value);
        }
    }

    @Test
    @Config(shadows = StatusShadow.class)
    public void alertNotificationControlPoint() throws Exception {
        StatusShadow.statuses.clear();
        manager.init(app, 0x20);
        LeTestSupport.awaitInit(manager);
        BluetoothGattServer server = manager.anpServer.getGattServer();
        ShadowBluetoothGattServer shadow = shadowOf(server);
        BluetoothGattCharacteristic point = characteristic(manager.anpServer, LeUuids.ALERT_NOTIFICATION_CONTROL_POINT);
        BluetoothGattCharacteristic newAlert = characteristic(manager.anpServer, LeUuids.NEW_ALERT);
        // {1, 0} is the standard enable-notifications value, so the watch counts as subscribed to
        // New Alert.
        newAlert.getDescriptor(LeUuids.CLIENT_CHARACTERISTIC_CONFIG).setValue(new byte[]{1, 0});

        // Each control point write is an opcode followed by a category. Opcode 0 enables new
        // alerts for category 3, and opcode 4 asks for an immediate notify of all categories
        // (0xFF). After that, the first byte of New Alert is category 3.
        shadow.notifyOnCharacteristicWriteRequest(watch, 1, point, false, true, 0, new byte[]{0, 3});
        shadow.notifyOnCharacteristicWriteRequest(watch, 2, point, false, true, 0, new byte[]{4, (byte) 0xFF});
        assertEquals(3, newAlert.getValue()[0]);

        newAlert.setValue(new byte[0]);
        // Opcode 2 disables category 3 again, so the following notify request for it leaves the
        // emptied value as it is.
        shadow.notifyOnCharacteristicWriteRequest(watch, 3, point, false, true, 0, new byte[]{2, 3});
        shadow.notifyOnCharacteristicWriteRequest(watch, 4, point, false, true, 0, new byte[]{4, 3});
        assertEquals(0, newAlert.getValue().length);

        // Opcode 9 is unknown and category 12 is not accepted. Both are answered with the
        // not-supported error, while the four earlier writes got status 0.
        shadow.notifyOnCharacteristicWriteRequest(watch, 5, point, false, true, 0, new byte[]{9, 3});
        shadow.notifyOnCharacteristicWriteRequest(watch, 6, point, false, true, 0, new byte[]{0, 12});
        int refused = AnpGattServerProxy.ERROR_COMMAND_NOT_SUPPORTED;
        assertEquals(List.of(0, 0, 0, 0, refused, refused), StatusShadow.statuses);
    }

    @Test
    public void bluetoothOffClosesTheServersAndOnBringsThemBack() throws Exception {
        manager.init(app, 0x2 | 0x10);
        LeTestSupport.awaitInit(manager);
        BluetoothGattServer first = manager.fmpServer.getGattServer();

        // Off closes the GATT server and clears it from the server objects, which themselves stay
        // non-null.
        manager.onBluetoothStatusChange(false);
        assertTrue(shadowOf(first).isClosed());
        assertNull(manager.fmpServer.getGattServer());

        manager.onBluetoothStatusChange(true);
        // Read through ctsServer: after turning on, a new server again carries both services
        // chosen at init, so the flags are kept across the off and on.
        BluetoothGattServer second = manager.ctsServer.getGattServer();
        assertNotNull(second);
        assertEquals(Set.of(LeUuids.IMMEDIATE_ALERT_SERVICE, LeUuids.CURRENT_TIME_SERVICE), uuids(second));
    }
}
