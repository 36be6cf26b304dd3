/*
 * Robolectric tests of printer discovery in modes 1, 2 and 3, which the assertions show to be
 * classic discovery, an LE scan, and the two taking turns. The test creates the found devices
 * itself. It feeds them in through ACTION_FOUND and ACTION_NAME_CHANGED broadcasts or through the
 * registered LeScanCallback, then reads the "discovery" lines the Recorder writes.
 */
package garnovex.core.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;

import garnovex.core.ui.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest extends PrinterTestSupport {
    private BluetoothDevice device(String name, String address, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    private void announce(String action, BluetoothDevice device, short rssi) {
        // EXTRA_RSSI is put as a short, the type the system uses for it.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    private boolean discoveryReceiverRegistered() {
        // Looks for a DiscoveryReceiver among the application's registered receivers, to show that
        // ending discovery unregisters it.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(wrapper -> wrapper.broadcastReceiver instanceof DiscoveryReceiver);
    }

    @Before
    public void initWithBle() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // BLE is present for every test here, so modes 2 and 3 can scan.
        Robolectric.buildActivity(BaseActivity.class).create();
        assertTrue(printer.init(app, events));
    }

    @Test
    public void classicDiscoveryReportsPrintersAndIgnoresOtherDevices() {
        assertTrue(printer.discoverPrinters(1, events));
        waitForEvent("callback Start");
        assertTrue(adapter.isDiscovering());
        announce(BluetoothDevice.ACTION_FOUND, device("LP58-0421", "00:11:22:33:44:01", BluetoothDevice.DEVICE_TYPE_CLASSIC), (short) -60);
        // "Headset" does not look like a printer and must never be reported. A printer name seen
        // only through ACTION_NAME_CHANGED is reported.
        announce(BluetoothDevice.ACTION_FOUND, device("Headset", "00:11:22:33:44:02", BluetoothDevice.DEVICE_TYPE_CLASSIC), (short) -40);
        announce(BluetoothDevice.ACTION_NAME_CHANGED, device("LL20-7777", "00:11:22:33:44:03", BluetoothDevice.DEVICE_TYPE_CLASSIC), (short) -70);
        waitForEvent("discovery Info LP58-0421 -60");
        waitForEvent("discovery Info LL20-7777 -70");
        // Cancelling ends classic discovery fully: the callback hears Cancelled, the receiver is
        // gone and the adapter stops discovering.
        printer.cancelOperation(131072);
        waitForEvent("callback Cancelled");
        assertFalse(events.lines().stream().anyMatch(line -> line.contains("Headset")));
        assertFalse(discoveryReceiverRegistered());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void bleScanReportsAPrinterUntilStopped() {
        assertTrue(printer.discoverPrinters(2, events));
        waitForEvent("discovery Start");
        // getSingleLeScanCallback expects exactly one registered scan callback.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(device("LB40-1234", "00:11:22:33:44:04", BluetoothDevice.DEVICE_TYPE_LE), -50, new byte[0]);
        waitForEvent("discovery Info LB40-1234 -50");
        printer.cancelOperation(131072);
        waitForEvent("discovery Cancelled");
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void modeBothAlternatesScanAndDiscovery() {
        assertTrue(printer.discoverPrinters(3, events));
        waitForEvent("discovery Start");
        // The three waits trace one cycle: classic discovery with no LE scan, then an LE scan with
        // discovery stopped, then classic discovery again.
        waitFor(() -> adapter.isDiscovering() && shadowOf(adapter).getLeScanCallbacks().isEmpty());
        waitFor(() -> !adapter.isDiscovering() && !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        waitFor(adapter::isDiscovering);
    }

    @Test
    public void discoveryEndsAfterSixtySeconds() {
        assertTrue(printer.discoverPrinters(1, events));
        waitForEvent("discovery Start");
        // Nothing after 59 s of simulated time; the timeout must come later and leave the receiver
        // unregistered.
        idle(59000);
        assertFalse(events.has("discovery Timeout"));
        waitForEvent("discovery Timeout");
        assertFalse(discoveryReceiverRegistered());
    }
}
