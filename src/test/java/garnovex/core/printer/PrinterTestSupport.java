/*
 * Shared setup for the printer tests: each test gets the driver singleton with an enabled adapter
 * and, when it needs one, builds a StandInPrinter at ADDRESS. Results are checked as lines the
 * Recorder writes from callbacks. Delayed work on the main looper runs only as waitFor or idle
 * steps Robolectric's clock, so tests wait for an event line or a condition instead of sleeping.
 * tearDown releases the driver and stops the StandInPrinter so the next test starts fresh.
 */
package garnovex.core.printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import garnovex.core.printer.PrinterModel.DeviceInfo;
import garnovex.core.printer.PrinterModel.EventType;
import garnovex.core.printer.PrinterModel.PrinterState;
import garnovex.core.printer.PrinterModel.ProgressState;
import garnovex.core.protocol.CommandPackage;
import garnovex.standin.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a driver and a stand-in printer for each test, records every callback as text, and
 * moves Robolectric's clock while a test waits.
 */
public abstract class PrinterTestSupport {
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected final Recorder events = new Recorder();
    protected Application app;
    protected BluetoothAdapter adapter;
    protected BluetoothPrinter printer;
    protected StandInPrinter standIn;

    @Before
    public void setUpPrinter() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled by default; a test that needs the adapter off turns it off itself.
        shadowOf(adapter).setEnabled(true);
        printer = (BluetoothPrinter) BluetoothPrinter.getInstance();
    }

    @After
    public void tearDownPrinter() {
        printer.release();
        // Release is not treated as finished until isInitialized is false, which may take several
        // looper steps.
        waitFor(() -> !printer.isInitialized());
        if (standIn != null) {
            standIn.stop();
        }
    }

    protected StandInPrinter standIn(String name, int deviceType) {
        // Kept in the field so tearDown can stop it; every one uses the same ADDRESS.
        standIn = new StandInPrinter(name, ADDRESS, deviceType);
        return standIn;
    }

    /**
     * Inits the driver and connects it over SPP to a paired stand-in.
     */
    protected void connectSpp() {
        standIn("LP58-0421", BluetoothDevice.DEVICE_TYPE_CLASSIC).startSpp();
        assertTrue(printer.init(app, events));
        assertTrue(printer.connectAddress(ADDRESS));
        waitForEvent("state Connected");
    }

    protected static Bitmap label(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // One black pixel on every other row, at column row % width. So label(50, 12) gets six
        // pixels, at (0,0), (2,2) and so on up to (10,10), and the odd rows stay white.
        for (int row = 0; row < height; row += 2) {
            bitmap.setPixel(row % width, row, Color.BLACK);
        }
        return bitmap;
    }

    protected void waitForEvent(String event) {
        waitFor(() -> events.has(event));
    }

    /**
     * Moves the clock 10 ms a step, running the main looper, until the condition holds; fails
     * after 120 s of simulated time.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // 12000 steps of 10 ms make 120 s of simulated time. The condition is checked before each
        // step, so one that is already true returns without moving the clock.
        for (int step = 0; step < 12000; step++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The 1 ms real sleep gives other threads, such as those from inBackground, time
                // to act between clock steps.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /**
     * Lets the clock run for ms of simulated time.
     */
    protected static void idle(long ms) {
        // The condition is false while the counter is above zero, and each false check moves the
        // clock one step, so exactly ms / 10 steps run. idle(1500) runs 150 steps, and any
        // remainder under 10 ms is dropped.
        long[] left = {ms / 10};
        waitFor(() -> left[0]-- <= 0);
    }

    protected void broadcast(String action, BluetoothDevice device, String extra, int value) {
        Intent intent = new Intent(action).putExtra(extra, value);
        // Adapter broadcasts pass null and so carry no EXTRA_DEVICE.
        if (device != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        app.sendBroadcast(intent);
    }

    /**
     * Records each callback as one line of text.
     */
    public static final class Recorder implements PrinterApi.PrinterEventListener, PrinterModel.DataCallback {
        /**
         * Callbacks may come from threads other than the test's, so all access goes through the
         * synchronized methods. lines() hands out a copy that can be read without the lock.
         */
        private final List<String> lines = new ArrayList<>();
        public volatile PrinterApi.PrinterParams params;
        public volatile byte[] data;

        public synchronized void add(String line) {
            lines.add(line);
        }

        public synchronized boolean has(String line) {
            return lines.contains(line);
        }

        public synchronized List<String> lines() {
            return new ArrayList<>(lines);
        }

        @Override
        public void onStateChange(DeviceInfo device, PrinterState state) {
            add("state " + state);
        }

        @Override
        public void onPrintProgress(DeviceInfo device, Object data, ProgressState progress, Object extra) {
            // The extra is appended unless it is a DeviceInfo, which gives lines such as "print
            // Success 1".
            add("print " + progress + (extra instanceof DeviceInfo ? "" : " " + extra));
        }

        @Override
        public void onProgressInfo(PrinterModel.ProgressInfoType type, Object data) {
            add("info " + type);
        }

        @Override
        public void onPrinterDiscovery(DeviceInfo device, PrinterModel.PrinterInfo info) {
            add("printer " + info.modelName + " " + device.address);
        }

        @Override
        public void onPrinterParamChanged(DeviceInfo device, PrinterApi.PrinterParams oldParams, PrinterApi.PrinterParams newParams) {
            params = newParams;
            add("params " + newParams.printDensity + " " + newParams.printSpeed + " " + newParams.gapLength);
        }

        @Override
        public void onSetParamProgress(DeviceInfo device, EventType event) {
            add("set " + event);
        }

        @Override
        public void onSendDataProgress(CommandPackage.Job job, EventType event) {
            add("send " + event);
        }

        @Override
        public void onDeviceDiscovery(EventType event, Object data) {
            // A DiscoveredPrinter adds its name and RSSI, as in "discovery Info LP58-0421 -60";
            // other data adds nothing.
            add("discovery " + event + (data instanceof PrinterApi.DiscoveredPrinter
                    ? " " + ((PrinterApi.DiscoveredPrinter) data).device.name + " " + ((PrinterApi.DiscoveredPrinter) data).rssi : ""));
        }

        @Override
        public void onBondProgress(DeviceInfo device, EventType event) {
            add("bond " + event);
        }

        @Override
        public void onEvent(EventType event, Object data) {
            add("callback " + event);
        }

        @Override
        public void onData(byte[] reply) {
            // data is written before the line is added, so a test that sees "data" through has can
            // then read the reply.
            data = reply;
            add("data");
        }
    }
}
