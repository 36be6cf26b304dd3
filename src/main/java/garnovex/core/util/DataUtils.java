/*
 * Formats byte arrays as space-separated uppercase hex and copies Android Messages.
 */
package garnovex.core.util;

import android.os.Message;

public final class DataUtils {
    public enum HexPrefix {
        None,
        WithOx
    }

    private DataUtils() {
    }

    public static String toHexString(byte[] data) {
        // null gives an empty string, as does an empty array.
        if (data == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (byte value : data) {
            // A space goes before every byte but the first: {0x01, 0xAB} gives "01 AB".
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(Hex.toHex(value, true));
        }
        return text.toString();
    }

    /**
     * A fresh message with the same what, args and obj, which can be sent again later.
     */
    public static Message copyMessage(Message message) {
        return message == null ? null : Message.obtain(message);
    }
}
