/*
 * Static helpers that tidy text and format Bluetooth addresses; null input gives "" or null rather
 * than an exception.
 */
package garnovex.core.util;

import android.bluetooth.BluetoothAdapter;

import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Trimmed and upper case; null gives "".
     */
    public static String normalize(String text) {
        return text == null ? "" : text.trim().toUpperCase(Locale.ROOT);
    }

    public static boolean isValidAddress(String address) {
        // Normalizing first lets " aa:bb:cc:dd:ee:ff" pass, since checkBluetoothAddress accepts
        // only upper-case hex with colons.
        return address != null && BluetoothAdapter.checkBluetoothAddress(normalize(address));
    }

    public static String bytesToAddress(byte[] data) {
        return bytesToAddress(data, 0);
    }

    /**
     * "AA:BB:CC:DD:EE:FF" from the 6 bytes at offset, or null when fewer remain.
     */
    public static String bytesToAddress(byte[] data, int offset) {
        // Six bytes must remain after offset. With a length of 8 and an offset of 3, only 5
        // remain, so the result is null.
        if (data == null || offset < 0 || data.length - offset < 6) {
            return null;
        }
        StringBuilder address = new StringBuilder();
        for (int index = offset; index < offset + 6; index++) {
            if (index > offset) {
                address.append(':');
            }
            address.append(Hex.toHex(data[index], true));
        }
        return address.toString();
    }

    /**
     * Trimmed, without control characters; null gives "".
     */
    public static String cleanText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Control characters are dropped anywhere in the text, not just at the ends, so "A\tB"
            // becomes "AB".
            if (!Character.isISOControl(c)) {
                clean.append(c);
            }
        }
        return clean.toString().trim();
    }
}
