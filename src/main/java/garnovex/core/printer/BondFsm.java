/*
 * A StateMachine that hands every event, with the current state, to the printer's
 * dispatchBondEvent and returns that method's result.
 */
package garnovex.core.printer;

import garnovex.core.util.StateMachine;

/**
 * The printer's bonding and discovery machine.
 */
final class BondFsm extends StateMachine {
    private final BluetoothPrinter printer;

    BondFsm(BluetoothPrinter printer, String name) {
        super(printer, name);
        this.printer = printer;
    }

    @Override
    protected int onEvent(int state, int event, int arg, Object obj) {
        return printer.dispatchBondEvent(state, event, arg, obj);
    }
}
