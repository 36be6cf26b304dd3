/*
 * Gathers the value types and callback interfaces passed between the printer and its callers: link
 * types, connection states, event and error codes, device identities, printer info and the last
 * connected device. DeviceInfo compares by normalized address and link type, so one printer
 * written with different address spellings is a single key in sets and maps. PrinterInfo is filled
 * from intent extras, and History keeps one process-wide DeviceInfo behind the class lock.
 */
package garnovex.core.printer;

import android.content.Intent;

import garnovex.core.util.StringUtils;

import java.util.Objects;

/**
 * The types a printer's callers see.
 */
public final class PrinterModel {
    private PrinterModel() {
    }

    public enum ConnectionType {
        SPP,
        BLE,
        DUAL;

        /**
         * Links whose writes the printer's buffer keeps up with, so senders need not wait for its
         * buffer figures.
         */
        public static boolean supportsFastWrite(ConnectionType type) {
            // Only BLE; SPP, DUAL and null all give false.
            return type == BLE;
        }
    }

    public enum PrinterState {
        Disconnected,
        Connecting,
        Connected,
        Connected2,
        Working,
        Printing;

        /**
         * Connected2, Working and Printing are all forms of Connected.
         */
        public PrinterState group() {
            // Depends on declaration order: Connected and every constant after it map to
            // Connected, while Disconnected and Connecting return themselves. Example:
            // Working.compareTo(Connected) is 2, so Working groups to Connected; a constant added
            // after Printing would group there too.
            return compareTo(Connected) >= 0 ? Connected : this;
        }
    }

    public enum EventType {
        Start,
        Info,
        Success,
        Success2,
        Failed,
        Timeout,
        Cancelled
    }

    public enum ErrorCode {
        Other,
        Cancelled,
        Timeout,
        VolTooLow,
        VolTooHigh,
        TphNotFound,
        TphTooHot,
        TphTooCold,
        TphOpened,
        CoverOpened,
        No_Paper,
        No_Ribbon,
        Unmatched_Ribbon,
        Usedup_Ribbon,
        Usedup_Ribbon2
    }

    public enum ProgressState {
        Connected,
        StartCopy,
        DataEnded,
        Success,
        Failed
    }

    public enum ProgressInfoType {
        AdapterEnabling,
        AdapterEnabled,
        AdapterDisabled,
        DeviceBonding,
        DeviceBonded,
        DeviceUnbonded
    }

    /**
     * A printer by name, address and link type. Two are equal when address and type are; the name
     * is only shown.
     */
    public static final class DeviceInfo {
        /**
         * Null when built with the two-argument constructor; toString then prints "null".
         */
        public final String name;
        public final String address;
        public final ConnectionType type;

        public DeviceInfo(String name, String address, ConnectionType type) {
            this.name = name;
            this.address = address;
            this.type = type;
        }

        public DeviceInfo(String address, ConnectionType type) {
            this(null, address, type);
        }

        /**
         * Keeps name and type of device but swaps in a new address; device must not be null.
         */
        public DeviceInfo(DeviceInfo device, String address) {
            this(device.name, address, device.type);
        }

        public boolean matches(String otherAddress) {
            // An invalid otherAddress never matches, even if it equals this one; this address is
            // not checked for validity here.
            return StringUtils.isValidAddress(otherAddress) && StringUtils.normalize(address).equals(StringUtils.normalize(otherAddress));
        }

        public boolean isValid() {
            // Needs both a link type and a valid address; name is not checked.
            return type != null && StringUtils.isValidAddress(address);
        }

        @Override
        public boolean equals(Object other) {
            // type must be the same constant, so a DUAL and a BLE entry for one address are not
            // equal; name plays no part.
            return other instanceof DeviceInfo && type == ((DeviceInfo) other).type
                    && StringUtils.normalize(address).equals(StringUtils.normalize(((DeviceInfo) other).address));
        }

        @Override
        public int hashCode() {
            // Hashes the same normalized address and type that equals compares, so equal objects
            // share a hash; changing one method means changing the other.
            return Objects.hash(StringUtils.normalize(address), type);
        }

        @Override
        public String toString() {
            return name + "(" + address + ", " + type + ")";
        }
    }

    public interface OperationCallback {
        void onEvent(EventType event, Object data);
    }

    /**
     * An OperationCallback that also receives the printer's reply to a raw send.
     */
    public interface DataCallback extends OperationCallback {
        void onData(byte[] data);
    }

    public interface PrinterCallback {
        void onStateChange(DeviceInfo device, PrinterState state);

        void onPrintProgress(DeviceInfo device, Object data, ProgressState progress, Object extra);

        void onProgressInfo(ProgressInfoType type, Object data);

        void onPrinterDiscovery(DeviceInfo device, PrinterInfo info);
    }

    public static final class PrinterInfo {
        public final int deviceType;
        public final String modelName;
        public final String softwareVersion;
        public final String hardwareVersion;
        public final String address;
        /**
         * An int code here, unlike DeviceInfo's ConnectionType enum.
         */
        public final int connectType;
        public final int dpi;
        public final int printWidth;
        public final String deviceId;
        public final String seriesName;
        public final String displayName;
        public final int mediaStatus;
        public final int supportFlags;
        public final int capabilityFlags;

        public PrinterInfo(int deviceType, String modelName, String softwareVersion, String hardwareVersion, String address,
                           int connectType, int dpi, int printWidth, String deviceId, String seriesName, String displayName,
                           int mediaStatus, int supportFlags, int capabilityFlags) {
            this.deviceType = deviceType;
            this.modelName = modelName;
            this.softwareVersion = softwareVersion;
            this.hardwareVersion = hardwareVersion;
            this.address = address;
            this.connectType = connectType;
            this.dpi = dpi;
            this.printWidth = printWidth;
            this.deviceId = deviceId;
            this.seriesName = seriesName;
            this.displayName = displayName;
            this.mediaStatus = mediaStatus;
            this.supportFlags = supportFlags;
            this.capabilityFlags = capabilityFlags;
        }

        /**
         * The printer info an intent carries as extras named after the fields, or null when it
         * has no deviceType and address.
         */
        public static PrinterInfo fromIntent(Intent intent) {
            // Only these two keys are required; absent int extras become 0 and absent string
            // extras null.
            if (intent == null || !intent.hasExtra("deviceType") || !intent.hasExtra("address")) {
                return null;
            }
            return new PrinterInfo(intent.getIntExtra("deviceType", 0), intent.getStringExtra("modelName"),
                    intent.getStringExtra("softwareVersion"), intent.getStringExtra("hardwareVersion"),
                    intent.getStringExtra("address"), intent.getIntExtra("connectType", 0), intent.getIntExtra("dpi", 0),
                    intent.getIntExtra("printWidth", 0), intent.getStringExtra("deviceId"), intent.getStringExtra("seriesName"),
                    intent.getStringExtra("displayName"), intent.getIntExtra("mediaStatus", 0),
                    intent.getIntExtra("supportFlags", 0), intent.getIntExtra("capabilityFlags", 0));
        }

        @Override
        public String toString() {
            // Example: modelName M1, dpi 203 and printWidth 384 give "M1(<address>, 203 dpi, width
            // 384)".
            return modelName + "(" + address + ", " + dpi + " dpi, width " + printWidth + ")";
        }
    }

    /**
     * The last printer a connection came up with, for this process.
     */
    public static final class History {
        /**
         * A single slot, not a list: add overwrites it. Being static, it starts null and lasts as
         * long as the class is loaded.
         */
        private static DeviceInfo last;

        private History() {
        }

        /**
         * Both accessors lock the History class, so a read on one thread sees the latest add from
         * another.
         */
        public static synchronized DeviceInfo getLast() {
            return last;
        }

        /**
         * null is accepted and clears the slot.
         */
        public static synchronized void add(DeviceInfo device) {
            last = device;
        }
    }
}
