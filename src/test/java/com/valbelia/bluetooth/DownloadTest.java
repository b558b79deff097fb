/*
 * Runs the manager's download paths against a local DownloadServer that serves whatever the tests
 * write into a JUnit temporary folder. setUp starts the server on that folder and sets the server
 * URL and magic as system properties before it builds the KCTBluetoothManager. Each test writes
 * files with put, then checks what the manager returns or the exception message it throws.
 * tearDown releases the manager, stops the server and clears every property a test may set,
 * because system properties are shared by the whole JVM.
 */
package com.valbelia.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.stubs.BleWatch;
import com.valbelia.stubs.DownloadServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Firmware versions and files, flash data, AGPS data and data values from the public start,
 * against the download server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A fresh folder for each test, deleted afterwards; it is also the server's root, so the test
     * controls every file the server can serve.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DownloadServer server;
    private KCTBluetoothManager bluetooth;

    @Before
    public void setUp() throws IOException {
        server = new DownloadServer(folder.getRoot());
        System.setProperty("kct.server", server.url());
        System.setProperty("kct.magic", "test-magic");
        bluetooth = new KCTBluetoothManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        bluetooth.release();
        server.stop();
        // This also clears properties only some tests set, so a value such as kct.agps.url cannot
        // carry over into a later test in the same JVM.
        for (String name : new String[]{"kct.server", "kct.magic", "kct.agps.url", "kct.data.3"}) {
            System.clearProperty(name);
        }
    }

    /**
     * The path is relative to the server root; mkdirs creates folders such as firmware/ or agps/
     * first, and the File is returned so a caller can change its timestamp.
     */
    private File put(String path, byte[] data) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void newestFirmwareAsVersionPathAndBytes() throws Exception {
        // Both the later timestamp (2000000 ms) and the higher version name point to 1.0.2, so
        // this test does not show which of the two decides.
        put("firmware/1.0.1.zip", new byte[]{1}).setLastModified(1000000L);
        put("firmware/1.0.2.zip", new byte[]{2, 2}).setLastModified(2000000L);

        assertEquals("1.0.2", bluetooth.getDfuVersion(1));
        // The path names a local .zip whose contents must equal the served bytes, while
        // getDfuDataBytes returns the same bytes directly.
        String path = bluetooth.getDfuDataString(1);
        assertTrue(path.endsWith(".zip"));
        assertArrayEquals(new byte[]{2, 2}, Files.readAllBytes(new File(path).toPath()));
        assertArrayEquals(new byte[]{2, 2}, bluetooth.getDfuDataBytes(1));
    }

    @Test
    public void flashData() throws Exception {
        put("flash.bin", new byte[]{9, 8, 7});
        assertArrayEquals(new byte[]{9, 8, 7}, bluetooth.getFlashData());
    }

    @Test
    public void agpsDataForTheIndexTheWatchReported() throws Exception {
        put("agps/6.bin", "six".getBytes(StandardCharsets.UTF_8));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("C0:FF:EE:00:00:31");
        // The constructor hooks the watch into the device's shadow, so the object need not be
        // kept; its handshake reply carries AGPS index 6, matching agps/6.bin above.
        new BleWatch(device, 1, 6);
        bluetooth.connect(new BluetoothLeDevice(device, "W", -40, (byte[]) null, 1));
        // Runs the main-looper tasks, including the watch's posted replies, so the handshake has
        // finished before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(6, bluetooth.getAgpsIndex());
        assertArrayEquals("six".getBytes(StandardCharsets.UTF_8), bluetooth.getCurrentAgpsData());
        // No agps/0.bin exists, yet index 0 gives null, while the missing index 4 in the next test
        // throws.
        assertNull(bluetooth.fetchAgpsData(0));
    }

    @Test
    public void refusedAgpsRequestThrowsTheServersDesc() throws Exception {
        // No agps/4.bin is written, so the server refuses, and its description text becomes the
        // exception message.
        try {
            bluetooth.fetchAgpsData(4);
            fail();
        } catch (Exception e) {
            assertEquals("no AGPS data for index 4", e.getMessage());
        }
    }

    @Test
    public void agpsAnswerThatIsNotJsonThrowsServerError() throws Exception {
        put("garbage.txt", "<html>".getBytes(StandardCharsets.UTF_8));
        // Points the AGPS request at a file that holds HTML, so the reply cannot be read as JSON
        // and the manager throws a generic message.
        System.setProperty("kct.agps.url", server.url() + "/files/garbage.txt");
        try {
            bluetooth.fetchAgpsData(2);
            fail();
        } catch (Exception e) {
            assertEquals("server error", e.getMessage());
        }
    }

    @Test
    public void signatureIsTheOneTheServerChecks() throws Exception {
        put("agps/5.bin", new byte[]{5});
        // The query holds an empty value and a=1, so signing must cover both and still pass the
        // server's check.
        String signed = BluetoothConnectionManager.signUrl(server.url() + "/agps?index=5&empty=&a=1");
        assertTrue(signed.matches(".*&sign=[0-9A-F]{40}"));
        String answer = new String(readAll(signed), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("\"success\":true"));

        // The URL keeps its old sign but now says a=2, so the server rejects it; this shows the
        // parameters are covered by the signature.
        String tampered = signed.replace("a=1", "a=2");
        assertTrue(new String(readAll(tampered), StandardCharsets.UTF_8).contains("bad sign"));
    }

    /**
     * Fetches a URL directly, without the manager, so the test sees the server's raw answer.
     */
    private static byte[] readAll(String url) throws IOException {
        try (java.io.InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void missingDownloadThrows() {
        try {
            // No flash.bin was written, so the download gets a 404, and the message starts with
            // the status.
            bluetooth.getFlashData();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 404"));
        }
    }

    @Test
    public void dataValuesFromTheSettings() {
        // Values are split on commas whether or not a space follows; key 4 has no property and
        // gives null.
        System.setProperty("kct.data.3", "10, 20,30");
        assertArrayEquals(new int[]{10, 20, 30}, bluetooth.getDataValues(3));
        assertNull(bluetooth.getDataValues(4));
    }
}
