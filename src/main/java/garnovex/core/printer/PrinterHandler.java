/*
 * Runs on the main looper, so any thread can post to it, and every message it gets becomes the
 * same single call on the printer.
 */
package garnovex.core.printer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hears the app's visibility changes on the main looper and sends the printer 805306368.
 */
final class PrinterHandler extends Handler {
    private final BluetoothPrinter printer;

    PrinterHandler(BluetoothPrinter printer) {
        super(Looper.getMainLooper());
        this.printer = printer;
    }

    @Override
    public void handleMessage(Message message) {
        // The incoming message's what, args and obj are ignored.
        printer.sendMessage(805306368);
    }
}
