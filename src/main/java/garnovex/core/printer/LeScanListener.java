/*
 * A BLE scan callback that posts each result, with its RSSI boxed to Integer, to the printer's
 * thread. It reports through DiscoveryReceiver.report, the same path classic discovery takes.
 */
package garnovex.core.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Reports the supported printers that a BLE scan finds, on the printer's thread.
 */
final class LeScanListener implements BluetoothAdapter.LeScanCallback {
    private final BluetoothPrinter printer;

    LeScanListener(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        printer.postDelayed(() -> DiscoveryReceiver.report(printer, BluetoothPrinter.createDiscoveredPrinter(device, rssi)), 0L);
    }
}
