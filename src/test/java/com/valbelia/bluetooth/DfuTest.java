/*
 * Robolectric tests of the firmware update through KCTBluetoothManager. startDfu and
 * startDfuForDevice record an intent for KCTDFUService, which tests take with
 * getNextStartedService and run through a ServiceController. setUp registers a launcher activity
 * and writes a small firmware zip into a temporary folder. The callback records each event as a
 * string so tests compare whole lists. The service works on its own worker thread and the progress
 * dispatcher posts to the main looper, so runService waits in real time and idles the looper in
 * turns.
 */
package com.valbelia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.valbelia.bluetooth.callback.IDFUProgressCallback;
import com.valbelia.bluetooth.kctmanager.DfuProgressDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The firmware update: the Nordic DFU service started through KCTDFUService, run here against no
 * watch, with its progress reaching the app's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuTest {
    /**
     * Passed to startDfu and expected back as EXTRA_DEVICE_ADDRESS.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:41";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The host app's launcher activity, which the DFU notification opens.
     */
    public static class HostActivity extends Activity {
    }

    private final List<String> events = new ArrayList<>();
    private final IDFUProgressCallback callback = new IDFUProgressCallback() {
        @Override
        public void onDeviceConnecting(String a) {
            events.add("connecting");
        }

        @Override
        public void onDeviceConnected(String a) {
            events.add("connected");
        }

        @Override
        public void onDfuProcessStarting(String a) {
            events.add("starting");
        }

        @Override
        public void onDfuProcessStarted(String a) {
            events.add("started");
        }

        @Override
        public void onEnablingDfuMode(String a) {
            events.add("enabling");
        }

        @Override
        public void onProgressChanged(String a, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // All six values are joined into one line, so the dispatcher test catches any value
            // that lands in the wrong place.
            events.add("progress " + a + " " + percent + " " + speed + " " + avgSpeed + " " + currentPart + "/" + partsTotal);
        }

        @Override
        public void onFirmwareValidating(String a) {
            events.add("validating");
        }

        @Override
        public void onDeviceDisconnecting(String a) {
            events.add("disconnecting");
        }

        @Override
        public void onDeviceDisconnected(String a) {
            events.add("disconnected");
        }

        @Override
        public void onDfuCompleted(String a) {
            events.add("completed");
        }

        @Override
        public void onDfuAborted(String a) {
            events.add("aborted");
        }

        @Override
        public void onError(String a, int error, int errorType, String message) {
            events.add("error " + error);
        }
    };

    private Application app;
    private KCTBluetoothManager bluetooth;
    private File zip;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ComponentName host = new ComponentName(app, HostActivity.class);
        // The activity and its MAIN/LAUNCHER filter make it resolvable as the package's launcher
        // activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(host);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(host, launcher);

        zip = folder.newFile("firmware.zip");
        // The manifest names app.bin and app.dat, written as 64 and 16 zero bytes.
        // try-with-resources closes the stream, which finishes the zip before the service reads
        // it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}".getBytes());
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(new byte[64]);
            out.putNextEntry(new ZipEntry("app.dat"));
            out.write(new byte[16]);
            out.closeEntry();
        }
        bluetooth = new KCTBluetoothManager(app);
    }

    @After
    public void tearDown() {
        bluetooth.release();
    }

    private ServiceController<KCTDFUService> createStartedService() {
        // Consumes the next recorded start intent, so it is called once for each startDfu that a
        // test runs.
        return Robolectric.buildService(KCTDFUService.class, shadowOf(app).getNextStartedService()).create();
    }

    /**
     * Runs the started service on its worker thread until the callback hears what ends it.
     */
    private void runService(ServiceController<KCTDFUService> service, String last) throws InterruptedException {
        // Delivers the start intent with flags 0 and start id 1, handing the work to the service's
        // worker thread.
        service.startCommand(0, 1);
        // Up to 200 rounds of a 50 ms sleep plus 100 ms of looper time, about ten seconds of real
        // time. It returns without failing if the event never comes, and the caller's assertion
        // reports it.
        for (int i = 0; i < 200 && !events.contains(last); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void startDfuStartsTheServiceWithTheWatchAndTheZip() {
        // A null first argument is accepted. The keep-bond and foreground arguments show up as
        // false extras.
        KCTDFUServiceController controller = bluetooth.startDfu(null, zip, ADDRESS, false);
        Intent started = shadowOf(app).getNextStartedService();

        assertTrue(controller != null);
        assertEquals(KCTDFUService.class.getName(), started.getComponent().getClassName());
        assertEquals(ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zip.getAbsolutePath(), started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertFalse(started.getBooleanExtra(DfuBaseService.EXTRA_KEEP_BOND, true));
        assertFalse(started.getBooleanExtra(DfuBaseService.EXTRA_FOREGROUND_SERVICE, true));

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Watch");
        Uri uri = Uri.fromFile(zip);
        // startDfuForDevice passes the Uri rather than a path, takes the name from the device, and
        // its last argument turns the foreground extra on.
        bluetooth.startDfuForDevice(uri, null, device, true);
        started = shadowOf(app).getNextStartedService();
        assertEquals("Watch", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(uri, started.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        assertTrue(started.getBooleanExtra(DfuBaseService.EXTRA_FOREGROUND_SERVICE, false));
    }

    @Test
    public void theDfuLibrarysErrorReachesTheCallback() throws Exception {
        // With the adapter disabled, the DFU library ends at once with ERROR_BLUETOOTH_DISABLED,
        // which the callback records as an error line.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bluetooth.registerDfuProgress(callback);
        bluetooth.startDfu(null, zip, ADDRESS, false);

        runService(createStartedService(), "error " + DfuBaseService.ERROR_BLUETOOTH_DISABLED);

        assertTrue(events.toString(), events.contains("error " + DfuBaseService.ERROR_BLUETOOTH_DISABLED));
    }

    @Test
    public void unregisteredCallbackHearsNothing() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bluetooth.registerDfuProgress(callback);
        // Unregistering before the start means the same failing run produces no events at all.
        bluetooth.unregisterDfuProgress();
        bluetooth.startDfu(null, zip, ADDRESS, false);

        runService(createStartedService(), "error " + DfuBaseService.ERROR_BLUETOOTH_DISABLED);

        assertTrue(events.toString(), events.isEmpty());
    }

    @Test
    public void abortThroughTheControllerReachesTheRunningService() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bluetooth.registerDfuProgress(callback);
        KCTDFUServiceController controller = bluetooth.startDfu(null, zip, ADDRESS, false);
        ServiceController<KCTDFUService> service = createStartedService();

        // The abort is sent before the service starts. Idling delivers it, so the run ends with
        // only disconnected and aborted, with no connecting or progress events.
        controller.abort();
        shadowOf(Looper.getMainLooper()).idle();
        runService(service, "aborted");

        assertEquals("this service stopped before connecting", List.of("disconnected", "aborted"), events);
    }

    @Test
    public void dispatcherPassesEachValueInItsPlace() {
        // The dispatcher posts each call to the main looper, so nothing is recorded until idle.
        // Then the calls arrive in order with 42, 1.5, 2.5, 1 and 3 each in its own place.
        DfuProgressDispatcher dispatcher = new DfuProgressDispatcher(bluetooth.manager, callback);

        dispatcher.onProgressChanged(ADDRESS, 42, 1.5f, 2.5f, 1, 3);
        dispatcher.onDfuCompleted(ADDRESS);
        assertTrue("posted to the main looper", events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("progress " + ADDRESS + " 42 1.5 2.5 1/3", "completed"), events);
    }
}
