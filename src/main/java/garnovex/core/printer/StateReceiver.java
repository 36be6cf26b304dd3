/*
 * Moves Bluetooth broadcast data onto the printer's thread: adapter state changes are forwarded
 * with their new state, and any other action carrying a device is forwarded as a bond-state
 * change.
 */
package garnovex.core.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands adapter state, bond state and pairing request broadcasts to the printer's thread; a
 * pairing request goes on as bond state 10000.
 */
final class StateReceiver extends BroadcastReceiver {
    private final BluetoothPrinter printer;

    StateReceiver(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // ERROR is passed on when the extra is missing.
            int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            printer.postDelayed(() -> printer.onAdapterStateChange(adapterState), 0L);
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Non-adapter broadcasts without a device are dropped.
        if (device == null) {
            return;
        }
        // 10000 lies outside the platform's bond states BOND_NONE to BOND_BONDED (10 to 12), so it
        // can't be mistaken for one.
        int bondState = BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action) ? 10000
                : intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        printer.postDelayed(() -> printer.onBondStateChanged(device, bondState), 0L);
    }
}
