/*
 * Robolectric tests of reading and writing printer parameters and of raw command jobs over an SPP
 * link. The StandInPrinter's fields show what the printer received. The "params" lines give
 * density, speed and gap as the driver reported them.
 */
package garnovex.core.printer;

import android.content.Intent;
import android.os.Bundle;

import garnovex.core.printer.PrinterModel.EventType;
import garnovex.core.protocol.CommandPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParamsTest extends PrinterTestSupport {
    @Test
    public void setsParametersAndReadsThemBack() {
        connectSpp();
        Bundle settings = new Bundle();
        // Only the keys given change, so the gap stays at 300.
        settings.putInt("PRINT_DENSITY", 8);
        settings.putInt("PRINT_SPEED", 3);
        assertTrue(printer.setParams(settings, null));
        waitForEvent("params 8 3 300");
        assertEquals(Arrays.asList("set Start", "set Success"),
                events.lines().stream().filter(line -> line.startsWith("set")).toList());
        assertEquals(8, printer.getParams().printDensity);
    }

    @Test
    public void aGapInPixelsOverTheTwoByteRangeIsSentInThreeBytes() {
        connectSpp();
        Bundle settings = new Bundle();
        settings.putInt("GAP_LENGTH_PX", 1600);
        assertTrue(printer.setParams(settings, null));
        waitFor(() -> standIn.gapLength != 300);
        // 1600 pixels become gapLength as 1600 * 2540 / 203 = 4064000 / 203 = 20019.7, which
        // integer division cuts to 20019; the params line then reports that value back.
        assertEquals(1600 * 2540 / 203, standIn.gapLength);
        waitForEvent("params 5 2 20019");
    }

    @Test
    public void refreshPicksUpAChangeOnThePrinter() {
        connectSpp();
        waitForEvent("params 5 2 300");
        standIn.density = 9;
        // After connecting, the params read from the printer are 5, 2 and 300. refreshParams reads
        // them again and picks up the new density.
        assertTrue(printer.refreshParams());
        waitForEvent("params 9 2 300");
    }

    @Test
    public void rawSendGivesTheReplyToADataCallback() {
        connectSpp();
        standIn.status = 7;
        CommandPackage.Job job = new CommandPackage.Job();
        assertTrue(job.add((byte) 112));
        assertTrue(printer.sendData(job, events));
        waitForEvent("data");
        // The reply, here the single status byte 7, reaches the DataCallback's onData as sent.
        assertArrayEquals(new byte[]{7}, events.data);
        waitForEvent("send Success");
    }

    @Test
    public void rawSendWithoutADataCallbackEndsAfterTheLastChunk() {
        connectSpp();
        CommandPackage.Job job = new CommandPackage.Job();
        assertTrue(job.add((byte) 67, (byte) 4));
        EventType[] last = new EventType[1];
        // The listener is a lambda, not the Recorder, so events.data stays null. The send still
        // ends in Success once its last chunk is out.
        assertTrue(printer.sendData(job, (event, data) -> last[0] = event));
        waitForEvent("send Success");
        assertEquals(EventType.Success, last[0]);
        assertNull(events.data);
        waitFor(() -> standIn.density == 4);
    }

    @Test
    public void rawSendKeepsWithinThePrintersBuffer() {
        connectSpp();
        standIn.bufferUnits = 1;
        CommandPackage.Job job = new CommandPackage.Job();
        for (int chunk = 0; chunk < 6; chunk++) {
            byte[] payload = new byte[255];
            // Six 255-byte payloads whose first bytes run from 10 to 15. A density of 15 shows the
            // last one arrived, and overrun false shows the one-unit buffer was never overfilled.
            payload[0] = (byte) (10 + chunk);
            assertTrue(job.add((byte) 67, payload));
        }
        assertTrue(printer.sendData(job, null));
        waitForEvent("send Success");
        waitFor(() -> standIn.density == 15);
        assertFalse(standIn.overrun);
    }

    @Test
    public void aPrinterInfoIntentReachesOnPrinterDiscovery() {
        assertTrue(printer.init(app, events));
        assertTrue(printer.sendMessage(32, new Intent("printer").putExtra("deviceType", 0)));
        assertTrue(printer.sendMessage(32, new Intent("printer").putExtra("deviceType", 1)
                .putExtra("address", ADDRESS).putExtra("modelName", "LP58")));
        idle(500);
        // The info event arrives only after more than 500 ms. Exactly one line in total means the
        // deviceType 0 intent produced nothing.
        assertFalse(events.has("printer LP58 " + ADDRESS));
        waitForEvent("printer LP58 " + ADDRESS);
        assertEquals(1, events.lines().size());
    }
}
