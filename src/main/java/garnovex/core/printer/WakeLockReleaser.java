/*
 * A Runnable that calls releaseWakeLock(true) on the printer when it runs, so the release can be
 * scheduled.
 */
package garnovex.core.printer;

/**
 * Releases the printer's wake lock once its delay has passed.
 */
final class WakeLockReleaser implements Runnable {
    private final BluetoothPrinter printer;

    WakeLockReleaser(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        printer.releaseWakeLock(true);
    }
}
