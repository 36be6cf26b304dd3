/*
 * Reads a printer's link and model from its name, and wraps the system Bluetooth calls. The name
 * functions are string checks on the normalized name. Each device function fetches the default
 * adapter and goes through getRemoteDevice, which checks the address. They give null, or a neutral
 * value, when there is no adapter or the address is invalid.
 */
package garnovex.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import garnovex.core.printer.PrinterModel.ConnectionType;
import garnovex.core.printer.PrinterModel.DeviceInfo;
import garnovex.core.util.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Printer names, and the system's Bluetooth calls the printer makes.
 *
 * A printer's name is MODEL-SERIAL. The first two letters of the model give its link: LP SPP, LL
 * LSPP, LB BLE, LD dual. A model ending in X speaks the extended protocol (model type 16), one
 * ending in Z is model type 513, others are type 0. When the serial ends in four digits, they
 * are the pairing PIN. "LP58-0421" is an SPP printer of type 0 with PIN 0421.
 */
public final class BluetoothUtils {
    public enum LinkType {
        None,
        SPP,
        LSPP,
        BLE,
        Dual
    }

    /**
     * parseModel sets only modelType and pin, so isValid stays false until protocolVersion is set
     * above 0.
     */
    public static final class ModelInfo {
        public int modelType;
        public int protocolVersion;
        public int dpi;
        public String pin;

        public boolean isValid() {
            return protocolVersion > 0;
        }
    }

    private BluetoothUtils() {
    }

    /**
     * Sets the model type and PIN of info from a printer's name.
     */
    public static void parseModel(String name, ModelInfo info) {
        // For the normalized name "LB40X-A1234", the model "LB40X" ends in X, so modelType is 16.
        // The serial "A1234" ends in four digits, so pin is "1234". Without a dash the whole name
        // is the model and the serial is empty, so pin is null.
        String text = StringUtils.normalize(name);
        int dash = text.indexOf('-');
        String model = dash < 0 ? text : text.substring(0, dash);
        String serial = dash < 0 ? "" : text.substring(dash + 1);
        info.modelType = model.endsWith("X") ? 16 : model.endsWith("Z") ? 513 : 0;
        // matches must cover the whole serial, so the pattern holds only when the last four
        // characters are digits.
        info.pin = serial.matches(".*[0-9]{4}") ? serial.substring(serial.length() - 4) : null;
    }

    public static LinkType getModelType(String modelName) {
        String model = StringUtils.normalize(modelName);
        // Only the first two letters count, so "LP58" and "LPX" are both SPP. Any other prefix is
        // None, which isSupportedName rejects.
        if (model.startsWith("LP")) {
            return LinkType.SPP;
        }
        if (model.startsWith("LL")) {
            return LinkType.LSPP;
        }
        if (model.startsWith("LB")) {
            return LinkType.BLE;
        }
        if (model.startsWith("LD")) {
            return LinkType.Dual;
        }
        return LinkType.None;
    }

    public static boolean isSupportedName(String name) {
        return getModelType(name) != LinkType.None;
    }

    public static boolean isSupportedDevice(BluetoothDevice device) {
        return device != null && isSupportedName(device.getName());
    }

    /**
     * The link type of the device's Bluetooth type; null when the system doesn't know it.
     */
    public static ConnectionType getConnectionType(BluetoothDevice device) {
        // DEVICE_TYPE_UNKNOWN, or any other value, gives null, and toDeviceInfo then takes SPP.
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return ConnectionType.SPP;
            case BluetoothDevice.DEVICE_TYPE_LE:
                return ConnectionType.BLE;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return ConnectionType.DUAL;
            default:
                return null;
        }
    }

    /**
     * The device at the address with its system name and type (SPP while the type is unknown);
     * null for an invalid address.
     */
    public static DeviceInfo toDeviceInfo(String address) {
        BluetoothDevice device = getRemoteDevice(BluetoothAdapter.getDefaultAdapter(), address);
        if (device == null) {
            return null;
        }
        ConnectionType type = getConnectionType(device);
        return new DeviceInfo(device.getName(), device.getAddress(), type == null ? ConnectionType.SPP : type);
    }

    public static String getDeviceName(String address) {
        BluetoothDevice device = getRemoteDevice(BluetoothAdapter.getDefaultAdapter(), address);
        return device == null ? null : device.getName();
    }

    public static String getAddress(BluetoothDevice device) {
        return device == null ? null : device.getAddress();
    }

    public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String address) {
        // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
        // address, so the address is checked first.
        if (adapter == null || !StringUtils.isValidAddress(address)) {
            return null;
        }
        return adapter.getRemoteDevice(StringUtils.normalize(address));
    }

    public static int getBondState(String address) {
        BluetoothDevice device = getRemoteDevice(BluetoothAdapter.getDefaultAdapter(), address);
        // No adapter or an invalid address reads as BOND_NONE, the same as an unbonded device.
        return device == null ? BluetoothDevice.BOND_NONE : device.getBondState();
    }

    public static boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }

    public static boolean setPin(BluetoothDevice device, String pin) {
        // device and pin must be non-null. The PIN goes out as its UTF-8 bytes, so "1234" is four
        // bytes.
        return device.setPin(pin.getBytes(StandardCharsets.UTF_8));
    }

    public static void cancelDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    public static void closeSocket(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // The socket is gone either way.
        }
    }
}
