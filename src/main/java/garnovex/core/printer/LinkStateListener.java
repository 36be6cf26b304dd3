/*
 * A DataLink listener that only logs: each up or down change goes to BluetoothPrinter.LOG with the
 * link's class name and the printer's connectedDevice at that moment.
 */
package garnovex.core.printer;

import garnovex.core.bluetooth.DataLink;

/**
 * The link listener of model type 513 printers: logs each change of their link.
 */
final class LinkStateListener implements DataLink.Listener {
    private final BluetoothPrinter printer;

    LinkStateListener(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onLinkStateChanged(DataLink link, boolean connected) {
        BluetoothPrinter.LOG.info("%s link of %s %s", link.getClass().getSimpleName(), printer.connectedDevice, connected ? "up" : "down");
    }
}
