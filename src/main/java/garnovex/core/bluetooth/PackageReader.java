/*
 * Reads a stream on its own thread with one parser for the whole run. The order is fixed: the
 * listener hears up, then onReady, then onPackages once for each read that yields packages, then
 * onEnd, and last the listener hears down. close shuts the stream from another thread; a read that
 * then fails ends the loop like end of stream.
 */
package garnovex.core.bluetooth;

import garnovex.core.protocol.DataPackage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A thread that reads packages from a stream until it ends, reporting its start, the packages of
 * each read (in order, together) and its end.
 */
public abstract class PackageReader extends Thread implements DataLink {
    private final InputStream input;
    private volatile Listener listener;

    protected PackageReader(InputStream input) {
        super("PackageReader");
        this.input = input;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected abstract void onReady();

    protected abstract void onPackages(List<DataPackage> packages);

    protected abstract void onEnd();

    @Override
    public void run() {
        Listener current = listener;
        if (current != null) {
            current.onLinkStateChanged(this, true);
        }
        onReady();
        DataPackage.Parser parser = new DataPackage.Parser();
        byte[] buffer = new byte[4096];
        try {
            // read returns -1 at end of stream. It never returns 0 for this non-empty buffer, so
            // the loop runs until end or failure.
            for (int count = input.read(buffer); count > 0; count = input.read(buffer)) {
                List<DataPackage> packages = parser.feed(buffer, 0, count);
                if (!packages.isEmpty()) {
                    onPackages(packages);
                }
            }
        } catch (IOException e) {
            // A broken stream ends the link like a closed one.
        }
        onEnd();
        // The listener is read again, so one set while the thread ran still hears the end.
        current = listener;
        if (current != null) {
            current.onLinkStateChanged(this, false);
        }
    }

    @Override
    public void close() {
        try {
            input.close();
        } catch (IOException e) {
            // Closing is all that is asked.
        }
    }
}
