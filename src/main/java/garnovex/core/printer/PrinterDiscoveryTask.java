/*
 * Defers a discovery report to whatever thread runs it, pairing the info with the device looked up
 * by the info's address when it runs.
 */
package garnovex.core.printer;

/**
 * Reports the printer an intent described through onPrinterDiscovery.
 */
final class PrinterDiscoveryTask implements Runnable {
    private final BluetoothPrinter printer;
    private final PrinterModel.PrinterInfo info;

    PrinterDiscoveryTask(BluetoothPrinter printer, PrinterModel.PrinterInfo info) {
        this.printer = printer;
        this.info = info;
    }

    @Override
    public void run() {
        printer.onPrinterDiscovery(printer.findDeviceByAddress(info.address), info);
    }
}
