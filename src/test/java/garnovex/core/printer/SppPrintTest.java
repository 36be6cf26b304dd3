package garnovex.core.printer;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;

import garnovex.core.printer.PrinterModel.PrinterState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SppPrintTest extends PrinterTestSupport {
    @Test
    public void initStartsTheDriver() {
        assertFalse(printer.isInitialized());
        assertTrue(printer.init(app, events));
        assertTrue(printer.isInitialized());
        // Init alone opens no link, so the state stays Disconnected.
        assertEquals(PrinterState.Disconnected, printer.getState());
    }

    @Test
    public void connectsOverSppAndReadsThePrinter() {
        standIn("LP58-0421", BluetoothDevice.DEVICE_TYPE_CLASSIC).startSpp();
        assertTrue(printer.init(app, events));
        assertTrue(printer.connectAddressWith(ADDRESS, events));
        waitForEvent("callback Success");
        waitForEvent("state Connected");
        assertFalse(events.has("callback Failed"));
        // Exactly these two state lines, in this order: no Disconnected or repeated Connecting may
        // come between them.
        assertEquals(Arrays.asList("state Connecting", "state Connected"),
                events.lines().stream().filter(line -> line.startsWith("state")).toList());
        // The parameters arrive after the connect, so the info is read only once events holds
        // them.
        waitFor(() -> events.params != null);
        PrinterModel.PrinterInfo info = printer.getPrinterInfo();
        assertEquals("LP58", info.modelName);
        assertEquals(203, info.dpi);
        assertEquals(384, info.printWidth);
    }

    @Test
    public void printsABitmapInTwoCopies() {
        connectSpp();
        Bundle options = new Bundle();
        // Each copy gives its own StartCopy, DataEnded and Success events, numbered from 1.
        options.putInt("PRINT_COPIES", 2);
        assertTrue(printer.printBitmap(label(300, 40), options, null));
        waitForEvent("print Success 2");
        assertEquals(Arrays.asList("print Connected", "print StartCopy 1", "print DataEnded 1", "print Success 1",
                "print StartCopy 2", "print DataEnded 2", "print Success 2"),
                events.lines().stream().filter(line -> line.startsWith("print")).toList());
        // One entry per received page, holding its line count: two copies of a 40-line label.
        assertEquals(Arrays.asList(40, 40), standIn.pages);
    }

    @Test
    public void printsEachPageOfAPageSource() {
        connectSpp();
        List<Bitmap> pages = Arrays.asList(label(200, 30), label(500, 20));
        // The print ends with "Success 1": the source's two pages count as a single copy. Page
        // widths do not change the line counts checked below.
        assertTrue(printer.print(() -> pages, null));
        waitFor(() -> standIn.pageCount() == 2);
        waitForEvent("print Success 1");
        assertEquals(Arrays.asList(30, 20), standIn.pages);
    }

    @Test
    public void aPrinterWithoutPaperFailsThePrint() {
        connectSpp();
        standIn.status = 35;
        assertTrue(printer.printBitmap(label(100, 10), null, events));
        waitForEvent("print Failed No_Paper");
        assertTrue(events.has("callback Failed"));
        assertEquals(0, standIn.pageCount());
    }

    @Test
    public void cancelEndsARunningPrint() {
        connectSpp();
        // A zero buffer reply leaves the print waiting after Connected, so cancel lands while it
        // runs.
        standIn.bufferUnits = 0;
        assertTrue(printer.printBitmap(label(100, 10), null, null));
        waitForEvent("print Connected");
        printer.cancel();
        waitForEvent("print Failed Cancelled");
        // Cancel ends only the print: the link comes back to Connected.
        waitFor(() -> printer.getState() == PrinterState.Connected);
    }

    @Test
    public void disconnectDropsTheLink() {
        connectSpp();
        printer.disconnect();
        waitForEvent("state Disconnected");
        // printBitmap still returns true without a link. The failure arrives only through the
        // callback.
        assertTrue(printer.printBitmap(label(10, 10), null, events));
        waitForEvent("callback Failed");
        assertEquals(0, standIn.pageCount());
    }

    @Test
    public void releaseEndsTheThread() {
        assertTrue(printer.init(app, events));
        printer.release();
        // Release finishes on the driver thread, so the test waits for the state and then for that
        // thread to die.
        waitFor(() -> !printer.isInitialized());
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("BluetoothPrinter") && thread.isAlive()));
        // After release, getInstance gives a new object.
        assertNotSame(printer, BluetoothPrinter.getInstance());
    }
}
