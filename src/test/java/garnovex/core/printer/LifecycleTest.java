/*
 * Robolectric tests of how the driver keeps its link over time: activity start and stop, link
 * loss, queued prints, blocking waits, and the permission request on init. Calls that block run on
 * their own thread through inBackground. That leaves the test thread free to run the main looper
 * and move the clock in waitFor.
 */
package garnovex.core.printer;

import android.Manifest;
import android.bluetooth.BluetoothDevice;

import garnovex.core.printer.PrinterModel.ConnectionType;
import garnovex.core.printer.PrinterModel.DeviceInfo;
import garnovex.core.printer.PrinterModel.PrinterState;
import garnovex.core.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends PrinterTestSupport {
    private static FutureTask<Boolean> inBackground(Callable<Boolean> call) {
        FutureTask<Boolean> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    private long stateCount(String state) {
        return events.lines().stream().filter(line -> line.equals("state " + state)).count();
    }

    @Test
    public void hidingTheAppDropsTheLinkAndShowingItReconnects() {
        ActivityController<BaseActivity> activity = Robolectric.buildActivity(BaseActivity.class).create().start();
        connectSpp();
        // Stopping the activity must drop the link, and starting it again must bring a second
        // Connected line.
        activity.stop();
        waitForEvent("state Disconnected");
        activity.start();
        waitFor(() -> stateCount("Connected") == 2);
    }

    @Test
    public void aLostLinkIsReconnectedAfterTheBackoff() {
        connectSpp();
        standIn.dropLink();
        waitForEvent("state Disconnected");
        // 1.5 s after the loss the driver is still down, so the reconnect waits longer than that.
        idle(1500);
        assertEquals(PrinterState.Disconnected, printer.getState());
        waitFor(() -> printer.getState() == PrinterState.Connected);
    }

    @Test
    public void aPrintQueuedWhileTheLinkIsDownIsSentOnceItIsBack() {
        connectSpp();
        standIn.dropLink();
        waitForEvent("state Disconnected");
        // The print is accepted while disconnected with no listener, and is sent exactly once
        // after the link returns.
        assertTrue(printer.printBitmap(label(50, 12), null, null));
        waitForEvent("print Success 1");
        assertEquals(1, standIn.pageCount());
    }

    @Test
    public void ensureConnectedWaitsForTheLinkAndRefusesAnInvalidAddress() throws Exception {
        standIn("LP58-0421", BluetoothDevice.DEVICE_TYPE_CLASSIC).startSpp();
        assertTrue(printer.init(app, events));
        // "00:11:22" is not a full address, so ensureConnected refuses it.
        assertFalse(printer.ensureConnected(new DeviceInfo("00:11:22", ConnectionType.SPP)));
        FutureTask<Boolean> connected = inBackground(() -> printer.reconnectAddress(ADDRESS));
        waitFor(connected::isDone);
        assertTrue(connected.get());
        // A successful reconnect is recorded as the last entry in PrinterModel.History.
        assertEquals(ADDRESS, PrinterModel.History.getLast().address);
    }

    @Test
    public void waitForStateTimesOutOnTheClock() throws ExecutionException, InterruptedException {
        assertTrue(printer.init(app, events));
        FutureTask<Boolean> wait = inBackground(() -> printer.waitForState(PrinterState.Connected, 1000L));
        idle(500);
        // After 500 ms of the 1000 ms limit the wait is still pending. It then ends with false,
        // since no printer ever connects.
        assertFalse(wait.isDone());
        waitFor(wait::isDone);
        assertFalse(wait.get());
    }

    @Test
    public void initWithAnActivityAsksForThePermissionsOnce() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        assertTrue(printer.init(activity, events));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The two permissions are asked for together and in this order, and a toast shows the
        // location permission text.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(activity.getString(garnovex.core.R.string.location_permission_text)));
        printer.release();
        waitFor(() -> !printer.isInitialized());
        // tearDown releases whatever the printer field holds, so this new instance is the one
        // cleaned up.
        printer = (BluetoothPrinter) BluetoothPrinter.getInstance();
        BaseActivity second = Robolectric.buildActivity(BaseActivity.class).create().get();
        assertTrue(printer.init(second, events));
        // The second init, on a new instance and a new activity, asks for nothing, so the request
        // is made once rather than once per instance.
        assertNull(shadowOf(second).getLastRequestedPermission());
    }
}
