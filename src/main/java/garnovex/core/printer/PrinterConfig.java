/*
 * Holds the setting keys used with the app's settings and the string resource ids of permission
 * explanations, as constants only.
 */
package garnovex.core.printer;

import garnovex.core.R;

/**
 * Setting keys of the app's settings, and the texts the printer shows.
 */
public final class PrinterConfig {
    /**
     * Boolean: probe the printer's start char on connect.
     */
    public static final String packetMode = "packetMode";
    /**
     * Boolean: drop the link while the app is hidden.
     */
    public static final String autoDisconnect = "autoDisconnect";
    /**
     * String: the address prefix of dual-mode printers' BLE side.
     */
    public static final String bleAddressPrefix = "bleAddressPrefix";
    /**
     * Resource ids, not text; they fit the textIds of Permissions.request, which resolves each
     * with getString.
     */
    public static final int storagePermissionText = R.string.storage_permission_text;
    public static final int locationPermissionText = R.string.location_permission_text;

    private PrinterConfig() {
    }
}
