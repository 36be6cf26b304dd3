/*
 * Bridges a PackageReader on the socket's input stream to the printer by posting each reader event
 * with no delay, so readiness, package batches and end of stream reach the printer in the order
 * they happened. Every callback passes this reader itself as the source.
 */
package garnovex.core.printer;

import garnovex.core.bluetooth.PackageReader;
import garnovex.core.protocol.DataPackage;

import java.io.InputStream;
import java.util.List;

/**
 * Reads the printer's socket and hands what it reads to the printer's thread, in order. The
 * packages of one read are handled together, so a reply's message can't overtake the replies
 * read with it.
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
    protected void onPackages(List<DataPackage> packages) {
        printer.postDelayed(() -> {
            for (DataPackage pkg : packages) {
                printer.onReaderData(this, pkg);
            }
        }, 0L);
    }

    @Override
    protected void onEnd() {
        printer.postDelayed(() -> printer.onReaderDisconnect(this), 0L);
    }
}
