/*
 * Binds the BLE link to a BluetoothPrinter: each hook becomes a message to the printer or a task
 * posted to it, so the printer sees link events on its own thread.
 */
package garnovex.core.printer;

import android.content.Context;

import garnovex.core.bluetooth.BleTransport;
import garnovex.core.protocol.DataPackage;

/**
 * The printer's BLE link: link up is 8388608 with the device, a finished write 10485760 (arg 1
 * when it succeeded), a lost link 9437184; replies go to handleReadPackage on the printer's
 * thread.
 */
final class BluetoothTransport extends BleTransport {
    private final BluetoothPrinter printer;
    private String address;

    BluetoothTransport(BluetoothPrinter printer, Context context) {
        super(context);
        this.printer = printer;
    }

    @Override
    public boolean connect(String address) {
        // The address is stored before connecting so that the link-up and link-lost messages can
        // look up the device at that address.
        this.address = address;
        return super.connect(address);
    }

    @Override
    protected void onConnected() {
        printer.sendMessage(8388608, printer.findDeviceByAddress(address));
    }

    @Override
    protected void onWriteDone(boolean success) {
        printer.sendMessage(10485760, success ? 1 : 0);
    }

    @Override
    protected void onPackage(DataPackage pkg) {
        // Each package is posted as its own task, with no delay.
        printer.postDelayed(() -> printer.handleReadPackage(pkg), 0L);
    }

    @Override
    protected void onLinkLost() {
        printer.sendMessage(9437184, printer.findDeviceByAddress(address));
    }
}
