/*
 * Performs the blocking RFCOMM connect for the printer's current device and reports the outcome as
 * one message whose obj is the connected socket or null.
 */
package garnovex.core.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import garnovex.core.bluetooth.BluetoothUtils;
import garnovex.core.printer.PrinterModel.DeviceInfo;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the RFCOMM socket of the connected device off the printer's thread and sends it as
 * 8388608; without a socket when that fails.
 */
final class WorkerThreadTask implements Runnable {
    /**
     * The standard Serial Port Profile service UUID.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothPrinter printer;

    WorkerThreadTask(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        // Read once, so a later change of connectedDevice does not affect this attempt.
        DeviceInfo device = printer.connectedDevice;
        BluetoothDevice remote = device == null ? null : BluetoothUtils.getRemoteDevice(BluetoothAdapter.getDefaultAdapter(), device.address);
        BluetoothSocket socket = null;
        if (remote != null) {
            try {
                socket = remote.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (IOException e) {
                // The socket may exist when connect fails, so it is closed rather than left open.
                BluetoothUtils.closeSocket(socket);
                socket = null;
            }
        }
        // Sent in every case, so the printer hears of each attempt.
        printer.sendMessage(8388608, socket);
    }
}
