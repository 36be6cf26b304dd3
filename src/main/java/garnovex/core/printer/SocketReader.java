package garnovex.core.printer;

import garnovex.core.bluetooth.PackageReader;
import garnovex.core.protocol.DataPackage;

import java.io.InputStream;

/**
 * Reads the printer's socket and hands what it reads to the printer's thread, in order.
 */
final class SocketReader extends PackageReader {
    private final BluetoothPrinter printer;

    SocketReader(BluetoothPrinter printer, InputStream input) {
        super(input);
        this.printer = printer;
    }

    @Override
    protected void onReady() {
        printer.postDelayed(() -> printer.onReaderReady(this, getName()), 0L);
    }

    @Override
    protected void onPackage(DataPackage pkg) {
        printer.postDelayed(() -> printer.onReaderData(this, pkg), 0L);
    }

    @Override
    protected void onEnd() {
        printer.postDelayed(() -> printer.onReaderDisconnect(this), 0L);
    }
}
