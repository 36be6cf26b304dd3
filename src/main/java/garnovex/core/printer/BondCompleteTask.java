/*
 * A Runnable that calls the bond machine's transitionTo with 16777216, arg 1 and
 * EventType.Success; its only state is the printer.
 */
package garnovex.core.printer;

import garnovex.core.printer.PrinterModel.EventType;

/**
 * Ends the bond machine's bonding with success.
 */
final class BondCompleteTask implements Runnable {
    private final BluetoothPrinter printer;

    BondCompleteTask(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        printer.bondFsm.transitionTo(16777216, 1, EventType.Success);
    }
}
