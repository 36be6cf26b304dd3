/*
 * A StateMachine whose events all go to the printer. In state 0 they go to dispatchTargetEvent,
 * which gets no state; in any other state they go to dispatchEvent with that state. Either result
 * is returned unchanged.
 */
package garnovex.core.printer;

import garnovex.core.util.StateMachine;

/**
 * The printer's connection and work machine. Its root hands events on to dispatchTargetEvent,
 * so cancels and bond or discovery requests reach the bond machine.
 */
final class MainFsm extends StateMachine {
    private final BluetoothPrinter printer;

    MainFsm(BluetoothPrinter printer, String name) {
        super(printer, name);
        this.printer = printer;
    }

    @Override
    protected int onEvent(int state, int event, int arg, Object obj) {
        return state == 0 ? printer.dispatchTargetEvent(event, arg, obj) : printer.dispatchEvent(state, event, arg, obj);
    }
}
