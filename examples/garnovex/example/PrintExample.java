/*
 * Runs the whole print path once under Robolectric: it enables the shadow adapter, starts a
 * StandInPrinter's SPP side, connects the BluetoothPrinter singleton by address and prints two
 * generated bitmaps, two copies each. The driver calls return before their work is done, so each
 * step that needs a result waits in waitUntil, which moves the main looper. Every callback logs.
 * onPrintProgress also counts the reports that end the wait. The page count is read before release
 * and stop.
 */
package garnovex.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import garnovex.core.printer.BluetoothPrinter;
import garnovex.core.printer.PrinterApi;
import garnovex.core.printer.PrinterModel;
import garnovex.standin.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Connects to a stand-in printer and prints two labels, two copies each, printing every
 * callback. Robolectric is the host: mvn -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    @Test
    public void printTwoLabels() throws InterruptedException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInPrinter standIn = new StandInPrinter("LP58-0421", "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        standIn.startSpp();

        // The callback writes this counter and waitUntil's check reads it, so an AtomicInteger
        // keeps the count visible between threads.
        AtomicInteger finished = new AtomicInteger();
        PrinterApi printer = BluetoothPrinter.getInstance();
        printer.init(RuntimeEnvironment.getApplication(), new PrinterModel.PrinterCallback() {
            @Override
            public void onStateChange(PrinterModel.DeviceInfo device, PrinterModel.PrinterState state) {
                System.out.println("state: " + state + " " + device);
            }

            @Override
            public void onPrintProgress(PrinterModel.DeviceInfo device, Object data, PrinterModel.ProgressState progress, Object extra) {
                System.out.println("print: " + progress + " " + extra);
                // This counts only Success reports whose extra is the Integer 2. With two labels,
                // the wait below ends on the second such report. A null or non-Integer extra gives
                // false here instead of throwing.
                if (progress == PrinterModel.ProgressState.Success && Integer.valueOf(2).equals(extra)) {
                    finished.incrementAndGet();
                }
            }

            @Override
            public void onProgressInfo(PrinterModel.ProgressInfoType type, Object data) {
                System.out.println("info: " + type + " " + data);
            }

            @Override
            public void onPrinterDiscovery(PrinterModel.DeviceInfo device, PrinterModel.PrinterInfo info) {
                System.out.println("printer: " + device + " " + info);
            }
        });
        printer.connectAddress(standIn.address);
        waitUntil(() -> printer.getState() == PrinterModel.PrinterState.Connected);
        System.out.println("connected to " + printer.getPrinterInfo());

        Bundle options = new Bundle();
        options.putInt("PRINT_COPIES", 2);
        printer.print(() -> Arrays.asList(label(), label()), options);
        waitUntil(() -> finished.get() == 2);
        System.out.println("the printer counted " + standIn.pageCount() + " pages");
        printer.release();
        standIn.stop();
    }

    private static Bitmap label() {
        // The bitmap is 384 by 80 pixels. At a print width of 384 or more, BitmapEncoder keeps
        // every column: 48 bytes a line.
        Bitmap bitmap = Bitmap.createBitmap(384, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Rows 20 to 59 each get one black pixel at x = row * 4, so x runs from 80 to 236: a
        // 40-pixel diagonal inside the width.
        for (int row = 20; row < 60; row++) {
            bitmap.setPixel(row * 4, row, Color.BLACK);
        }
        return bitmap;
    }

    // The driver's timers run on Robolectric's clock, so the example moves it while it waits.
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 6000 steps of 10 ms move the looper clock by 60 seconds. When the limit is
        // reached the method returns without error, and the caller goes on.
        for (int step = 0; step < 6000 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }
}
