/*
 * Tests Bluetooth printing through the plugin using Robolectric's shadow adapter, device and
 * socket. Setup launches the app, runs init and re-initialises the shared BluetoothService, which
 * the static connectBT, asyncWriteBT and doBTDiscovery calls depend on. connectPrinter connects to
 * a fixed address, waits until the service's private mSocket field is set, and returns the shadow
 * socket's output sink, so a test can read exactly the bytes the plugin wrote, in order.
 */
package accenture.cas.ngm.com;

import static accenture.cas.ngm.com.AppHarness.call;
import static accenture.cas.ngm.com.AppHarness.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accenture.cas.ngm.plugins.dba.BluetoothService;
import accenture.cas.ngm.plugins.dba.NgmDBAdapterPlugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    /**
     * getRemoteDevice accepts only upper-case, colon-separated hardware addresses like this one.
     */
    private static final String PRINTER_ADDRESS = "00:11:22:33:44:55";

    private NgmDBAdapterPlugin plugin;
    private BluetoothAdapter adapter;

    @Before
    public void startApp() throws Exception {
        plugin = AppHarness.plugin(AppHarness.launch().get());
        call(plugin, "init", new JSONArray().put("").put("no").put(""));
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Re-initialises the shared service before each test.
        BluetoothService.getBTService().init();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // A remote device obtained by address has no name until the shadow gives it one.
        shadowOf(device).setName(name);
        return device;
    }

    /** Connects to the printer and answers what reaches its socket. */
    private InputStream connectPrinter() throws Exception {
        // The connection is opened asynchronously, so the helper polls until the private socket
        // field is set before reading it by reflection.
        NgmDBAdapterPlugin.connectBT(PRINTER_ADDRESS);
        assertTrue(AppHarness.waitFor(() -> ReflectionHelpers.getField(BluetoothService.getBTService(), "mSocket") != null));
        BluetoothSocket socket = ReflectionHelpers.getField(BluetoothService.getBTService(), "mSocket");
        return shadowOf(socket).getOutputStreamSink();
    }

    /**
     * Loops because a single read may return fewer bytes than asked for; it blocks until length
     * bytes have arrived.
     */
    private static String read(InputStream in, int length) throws Exception {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            read += in.read(bytes, read, length - read);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void discoverDevicesListsTheBondedDevices() throws Exception {
        // With no bonded devices, discovery is reported as an error rather than as an empty list.
        assertEquals("No devices detected", error(call(plugin, "discoverDevices", null)));
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(PRINTER_ADDRESS, "Printer A"), device("66:77:88:99:AA:BB", "Scanner"))));
        JSONArray devices = call(plugin, "discoverDevices", null).getJSONArray("results");
        assertEquals(2, devices.length());
        // The bonded devices come from a HashSet, whose order is not fixed, so the printer is
        // picked by name.
        JSONObject first = devices.getJSONObject(0).getString("name").equals("Printer A") ? devices.getJSONObject(0) : devices.getJSONObject(1);
        assertEquals(PRINTER_ADDRESS, first.getString("address"));
    }

    @Test
    public void bytesWrittenAfterConnectingReachTheSocketInOrder() throws Exception {
        // A write before any connection is refused, and nothing is queued for later.
        assertFalse(NgmDBAdapterPlugin.asyncWriteBT("early".getBytes(StandardCharsets.UTF_8)));
        InputStream printer = connectPrinter();
        assertTrue(NgmDBAdapterPlugin.asyncWriteBT("first,".getBytes(StandardCharsets.UTF_8)));
        assertTrue(NgmDBAdapterPlugin.asyncWriteBT("second".getBytes(StandardCharsets.UTF_8)));
        // The two writes arrive in order and joined: 6 bytes of "first," plus 6 of "second" make
        // 12.
        assertEquals("first,second", read(printer, 12));
        NgmDBAdapterPlugin.doBTDiscovery(true);
        assertTrue(adapter.isDiscovering());
        NgmDBAdapterPlugin.doBTDiscovery(false);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void reportsPrintToTheConnectedPrinterAndToImages() throws Exception {
        assertTrue(call(plugin, "getSupportedPrinters", null).getString("results").contains("TEXT"));
        // An unknown printer name is rejected, while the supported TEXT printer is accepted.
        assertEquals("setPrinter error", error(call(plugin, "setPrinter", new JSONArray().put("LASER9000"))));
        assertEquals("true", call(plugin, "setPrinter", new JSONArray().put("TEXT")).getString("success"));
        InputStream printer = connectPrinter();

        // The template's {id} is filled from the JSON data, and the third element asks for 2
        // copies.
        JSONArray report = new JSONArray().put("Order {id}").put("{\"id\":\"42\"}").put(2);
        assertEquals("true", call(plugin, "printToPrint", report).getString("success"));
        // Each copy ends with a newline, so 2 copies of "Order 42\n", at 9 bytes each, make 18
        // bytes.
        assertEquals("Order 42\nOrder 42\n", read(printer, 18));

        String image = call(plugin, "printToImage", new JSONArray().put("Order {id}").put("{\"id\":\"42\"}")).getString("results");
        assertTrue(new File(image).length() > 0);
    }

    @Test
    public void thePrinterQueueKeepsJobsInOrder() throws Exception {
        // Jobs sent with the queue enabled are kept in it, which lets the status list them.
        call(plugin, "printerEnableQueue", new JSONArray().put(1));
        call(plugin, "printerPrint", new JSONArray().put("Invoice").put("{}").put(1));
        call(plugin, "printerPrint", new JSONArray().put("Receipt").put("{}").put(0));
        // The queue status arrives as a JSON string inside results, and it lists the jobs in the
        // order they were submitted.
        JSONObject status = new JSONObject(call(plugin, "printerGetQueueStatus", null).getString("results"));
        assertTrue(status.getBoolean("enabled"));
        JSONArray jobs = status.getJSONArray("jobs");
        assertEquals("Invoice", jobs.getJSONObject(0).getString("report"));
        assertEquals("Receipt", jobs.getJSONObject(1).getString("report"));

        call(plugin, "printerClearQueue", null);
        status = new JSONObject(call(plugin, "printerGetQueueStatus", null).getString("results"));
        // After printerClearQueue, the job list is empty.
        assertEquals(0, status.getJSONArray("jobs").length());
    }
}
