/*
 * A Runnable that reads the printer's bondTarget when it runs, not when it is built, and passes
 * the target's name to setPin for the given device. It does nothing when there is no target or the
 * name is empty.
 */
package garnovex.core.printer;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import garnovex.core.bluetooth.BluetoothUtils;

/**
 * Answers a pairing request with the bond target's PIN.
 */
final class BondRetryTask implements Runnable {
    private final BluetoothPrinter printer;
    private final BluetoothDevice device;

    BondRetryTask(BluetoothPrinter printer, BluetoothDevice device) {
        this.printer = printer;
        this.device = device;
    }

    @Override
    public void run() {
        BluetoothPrinter.TargetDevice target = printer.bondTarget;
        if (target != null && !TextUtils.isEmpty(target.name)) {
            BluetoothUtils.setPin(device, target.name);
        }
    }
}
