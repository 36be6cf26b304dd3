/*
 * A broadcast receiver that turns a device broadcast into a DiscoveredPrinter on the printer's
 * thread and hands it to report, which LeScanListener also uses.
 */
package garnovex.core.printer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import garnovex.core.bluetooth.BluetoothUtils;
import garnovex.core.printer.PrinterModel.EventType;

/**
 * Reports the supported printers that classic discovery finds, on the printer's thread.
 */
final class DiscoveryReceiver extends BroadcastReceiver {
    private final BluetoothPrinter printer;

    DiscoveryReceiver(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        // The RSSI and the action are read now, while the intent is at hand, and the posted task
        // captures them.
        Integer rssi = BluetoothPrinter.readRssi(intent);
        boolean found = BluetoothDevice.ACTION_FOUND.equals(intent.getAction());
        // ACTION_FOUND builds the printer from the device and its RSSI. Any other action looks the
        // printer up by the device's address.
        printer.postDelayed(() -> report(printer, found ? BluetoothPrinter.createDiscoveredPrinter(device, rssi)
                : printer.createDiscoveredByAddress(BluetoothUtils.getAddress(device), rssi)), 0L);
    }

    /**
     * A found printer goes to the listener and the active callback as Info; null is not one.
     */
    static void report(BluetoothPrinter printer, PrinterApi.DiscoveredPrinter found) {
        if (found != null) {
            printer.onDeviceDiscovery(EventType.Info, found);
            printer.notifyCurrent(EventType.Info, found);
        }
    }
}
