/*
 * Robolectric tests of connecting and printing over BLE. Each test turns the FEATURE_BLUETOOTH_LE
 * flag on or off, creates a BaseActivity, starts the StandInPrinter's BLE side and checks what the
 * driver does.
 */
package garnovex.core.printer;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import garnovex.core.ui.BaseActivity;
import garnovex.standin.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleTest extends PrinterTestSupport {
    private void setBle(boolean supported) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supported);
        Robolectric.buildActivity(BaseActivity.class).create();
    }

    @Test
    public void connectsAndPrintsOverBle() {
        setBle(true);
        standIn("LB40-1234", BluetoothDevice.DEVICE_TYPE_LE).startBle();
        assertTrue(printer.init(app, events));
        assertTrue(printer.connectAddress(ADDRESS));
        waitForEvent("state Connected");
        // The model name is the advertised name up to the dash: "LB40" from "LB40-1234".
        assertEquals("LB40", printer.getPrinterInfo().modelName);
        assertTrue(printer.printBitmap(label(200, 24), null, events));
        waitForEvent("print Success 1");
        assertTrue(events.has("callback Success"));
        // A 200 by 24 label reaches the printer as a single page of 24 rows.
        assertEquals(Collections.singletonList(24), standIn.pages);
    }

    @Test
    public void anUnbondedDualPrinterWithTheBlePrefixGoesOverBle() {
        setBle(true);
        StandInPrinter dual = new StandInPrinter("LD50-1234", "00:13:04:AA:BB:CC", BluetoothDevice.DEVICE_TYPE_DUAL);
        // With no bond, this dual-mode device is expected to connect over GATT; exactly one
        // BluetoothGatt on the device shows that it did.
        shadowOf(dual.device).setBondState(BluetoothDevice.BOND_NONE);
        dual.startBle();
        assertTrue(printer.init(app, events));
        assertTrue(printer.connectAddress(dual.address));
        waitForEvent("state Connected");
        assertEquals(1, shadowOf(dual.device).getBluetoothGatts().size());
        dual.stop();
    }

    @Test
    public void aBlePrinterCannotBeReachedWithoutBle() {
        setBle(false);
        standIn("LB40-1234", BluetoothDevice.DEVICE_TYPE_LE).startBle();
        assertTrue(printer.init(app, events));
        // Without the BLE feature, connectAddress refuses an LE-only device by returning false.
        assertFalse(printer.connectAddress(ADDRESS));
    }
}
