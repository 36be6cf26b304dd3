/*
 * The public contract of the printer driver and the data types it reports. A caller inits with a
 * callback, connects by device or address, polls getState, prints a PageSource with options and
 * finally releases; the example follows this order and waits for Connected before printing. The
 * nested types carry connection codes, discovery results and the printer's own parameters.
 */
package garnovex.core.printer;

import android.content.Context;
import android.os.Bundle;

import garnovex.core.printer.PrinterModel.ConnectionType;
import garnovex.core.printer.PrinterModel.DeviceInfo;
import garnovex.core.printer.PrinterModel.EventType;
import garnovex.core.printer.PrinterModel.PrinterState;
import garnovex.core.protocol.CommandPackage;

import java.util.Arrays;

/**
 * A label printer on a Bluetooth link, as BluetoothPrinter.getInstance() gives it.
 */
public interface PrinterApi {
    boolean init(Context context, PrinterModel.PrinterCallback callback);

    boolean isInitialized();

    void release();

    boolean connect(DeviceInfo device);

    boolean connectAddress(String address);

    boolean ensureConnected(DeviceInfo device);

    boolean reconnectAddress(String address);

    boolean tryReconnect();

    boolean isReady();

    void disconnect();

    PrinterState getState();

    PrinterModel.PrinterInfo getPrinterInfo();

    boolean print(PageSource source, Bundle options);

    void cancel();

    /**
     * A PrinterCallback that also hears of parameters, raw sends, discovery and bonding.
     */
    interface PrinterEventListener extends PrinterModel.PrinterCallback {
        void onPrinterParamChanged(DeviceInfo device, PrinterParams oldParams, PrinterParams newParams);

        void onSetParamProgress(DeviceInfo device, EventType event);

        void onSendDataProgress(CommandPackage.Job job, EventType event);

        void onDeviceDiscovery(EventType event, Object data);

        void onBondProgress(DeviceInfo device, EventType event);
    }

    /**
     * Connect types as the printer reports them: 1 SPP, 2 BLE, 3 DUAL, 0 none.
     */
    final class ConnectionTypeCodec {
        private ConnectionTypeCodec() {
        }

        public static ConnectionType fromCode(int code) {
            // Codes start at 1, so code 2 gives values()[1]. 0, negative codes and codes past the
            // last constant give null. The mapping follows the enum's declaration order, so
            // reordering ConnectionType changes the codes.
            return code >= 1 && code <= ConnectionType.values().length ? ConnectionType.values()[code - 1] : null;
        }

        public static int toCode(ConnectionType type) {
            // This inverts fromCode: null gives 0, and every constant gives its ordinal + 1.
            return type == null ? 0 : type.ordinal() + 1;
        }
    }

    final class DiscoveredPrinter {
        public final DeviceInfo device;
        public final ConnectionType type;
        /**
         * rssi is boxed and may be null; toString then shows "rssi null".
         */
        public final Integer rssi;

        public DiscoveredPrinter(DeviceInfo device, ConnectionType type, Integer rssi) {
            this.device = device;
            this.type = type;
            this.rssi = rssi;
        }

        @Override
        public String toString() {
            return device + " rssi " + rssi;
        }
    }

    /**
     * What the printer reported of itself.
     */
    final class PrinterParams implements Cloneable {
        public int deviceType;
        public String modelName = "";
        public String softwareVersion = "";
        public String hardwareVersion = "";
        public String address = "";
        public int connectType;
        public int dpi;
        public int printWidth;
        public String deviceId = "";
        public String seriesName = "";
        public String displayName = "";
        public int mediaStatus;
        public int supportFlags;
        public int capabilityFlags;
        public int featureFlags;
        public int deviceStatus;
        public int extendedStatus;
        public int extendedMode;
        public int gapType;
        public int printDensity;
        public int printSpeed;
        public int gapLength;
        public int motorMode;
        public int autoPowerOff;
        public int language;
        /**
         * The arrays start empty, not null, so equals, hashCode and readers need no null check
         * before a setter runs.
         */
        public byte[] runtimeInfo = new byte[0];
        public byte[] configInfo = new byte[0];
        public byte[] mediaInfo = new byte[0];

        /**
         * The setters keep the array they are given without copying it, so later changes to that
         * array show here.
         */
        public void setRuntimeInfo(byte[] info) {
            runtimeInfo = info;
        }

        public void setConfigInfo(byte[] info) {
            configInfo = info;
        }

        public void setMediaInfo(byte[] info) {
            mediaInfo = info;
        }

        @Override
        public PrinterParams clone() {
            // Object.clone copies fields shallowly: the clone shares the three byte arrays with
            // the original until a setter replaces one. The AssertionError cannot happen, since
            // the class implements Cloneable.
            try {
                return (PrinterParams) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        private Object[] values() {
            // Lists every field in declaration order. equals and hashCode both use this array, so
            // a new field left out of it would not count: two params that differ only in that
            // field would compare equal.
            return new Object[]{deviceType, modelName, softwareVersion, hardwareVersion, address, connectType, dpi, printWidth,
                    deviceId, seriesName, displayName, mediaStatus, supportFlags, capabilityFlags, featureFlags, deviceStatus,
                    extendedStatus, extendedMode, gapType, printDensity, printSpeed, gapLength, motorMode, autoPowerOff, language,
                    runtimeInfo, configInfo, mediaInfo};
        }

        @Override
        public boolean equals(Object other) {
            // deepEquals compares the byte arrays by content, so arrays with equal contents match
            // even when they are different objects.
            return other instanceof PrinterParams && Arrays.deepEquals(values(), ((PrinterParams) other).values());
        }

        @Override
        public int hashCode() {
            return Arrays.deepHashCode(values());
        }

        @Override
        public String toString() {
            // Shows only six fields, so two params with the same text may still differ.
            return modelName + "(" + address + ", " + dpi + " dpi, width " + printWidth + ", density " + printDensity
                    + ", speed " + printSpeed + ")";
        }
    }
}
