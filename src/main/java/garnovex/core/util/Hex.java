/*
 * Wraps a raw int and formats single bytes as two hex digits with an optional 0x prefix.
 */
package garnovex.core.util;

/**
 * A 32-bit value read from a reply, and hex text for single bytes.
 */
public final class Hex {
    public final int value;

    public Hex(int value) {
        this.value = value;
    }

    /**
     * Two hex digits for the byte: 0x25 gives "25".
     */
    public static String toHex(byte value, boolean upperCase) {
        return toHex(value, upperCase, DataUtils.HexPrefix.None);
    }

    public static String toHex(byte value, boolean upperCase, DataUtils.HexPrefix prefix) {
        // Masking with 0xff treats the byte as unsigned, so (byte) -1 gives FF, not a
        // sign-extended value.
        String text = String.format(upperCase ? "%02X" : "%02x", value & 0xff);
        return prefix == DataUtils.HexPrefix.WithOx ? "0x" + text : text;
    }
}
