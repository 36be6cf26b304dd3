/*
 * Robolectric tests of bonding. The test plays the system side: it sends the bond, pairing and
 * adapter broadcasts the driver listens for, then reads back from the device shadow the PIN the
 * driver set.
 */
package garnovex.core.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BondTest extends PrinterTestSupport {
    private BluetoothDevice unbondedPrinter() {
        BluetoothDevice device = standIn("LP58-0421", BluetoothDevice.DEVICE_TYPE_CLASSIC).device;
        // BOND_NONE makes the driver bond before it can connect.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        standIn.startSpp();
        assertTrue(printer.init(app, events));
        return device;
    }

    private void bondStateChanged(BluetoothDevice device, int state) {
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device, BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    private void adapterStateChanged(int state) {
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.EXTRA_STATE, state);
    }

    @Test
    public void pairsWithAPinAfterEnablingTheAdapter() {
        BluetoothDevice device = unbondedPrinter();
        // With the adapter off, connectNamed is expected to turn it on. The test then sends the
        // adapter state broadcasts itself, after which bonding starts.
        shadowOf(adapter).setEnabled(false);
        assertTrue(printer.connectNamed(ADDRESS, "1234"));
        waitFor(adapter::isEnabled);
        adapterStateChanged(BluetoothAdapter.STATE_TURNING_ON);
        adapterStateChanged(BluetoothAdapter.STATE_ON);
        waitForEvent("bond Start");
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, device, BluetoothDevice.EXTRA_PAIRING_VARIANT, 0);
        bondStateChanged(device, BluetoothDevice.BOND_BONDING);
        bondStateChanged(device, BluetoothDevice.BOND_BONDED);
        waitForEvent("bond Success");
        // The PIN given to connectNamed is the one set on the device.
        assertEquals("1234", new String(shadowOf(device).getPin(), StandardCharsets.UTF_8));
        assertTrue(events.has("info AdapterEnabled"));
        assertTrue(events.has("info DeviceBonding"));
        assertTrue(events.has("info DeviceBonded"));
        assertTrue(printer.connectAddress(ADDRESS));
        waitForEvent("state Connected");
    }

    @Test
    public void connectingToAnUnbondedPrinterBondsFirst() {
        BluetoothDevice device = unbondedPrinter();
        assertTrue(printer.connectAddress(ADDRESS));
        waitForEvent("bond Start");
        // With no PIN given, the PIN is the part of the name after the dash: "0421" from
        // "LP58-0421".
        assertEquals("0421", new String(shadowOf(device).getPin(), StandardCharsets.UTF_8));
        bondStateChanged(device, BluetoothDevice.BOND_BONDED);
        waitForEvent("state Connected");
        // Both lines exist after the waits, so indexOf never returns -1 here and the comparison
        // checks only order: bond first, then link.
        assertTrue(events.lines().indexOf("bond Success") < events.lines().indexOf("state Connected"));
    }

    @Test
    public void aBondEndingUnbondedFails() {
        BluetoothDevice device = unbondedPrinter();
        assertTrue(printer.connectNamed(ADDRESS, "1234"));
        waitForEvent("bond Start");
        // Going from bonding straight back to BOND_NONE counts as a failed bond.
        bondStateChanged(device, BluetoothDevice.BOND_NONE);
        waitForEvent("bond Failed");
        waitForEvent("info DeviceUnbonded");
    }

    @Test
    public void theAdapterTurningOffDropsTheLink() {
        connectSpp();
        // STATE_TURNING_OFF alone is enough to drop the link; no STATE_OFF is sent.
        adapterStateChanged(BluetoothAdapter.STATE_TURNING_OFF);
        waitForEvent("state Disconnected");
        waitForEvent("info AdapterDisabled");
    }
}
