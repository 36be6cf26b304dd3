/*
 * Models the frames exchanged with the printer in both directions: Parser cuts received bytes into
 * packages and Reader decodes a payload into numbers and text. The outgoing start char and the
 * extended-parameter flag are process-wide statics shared with CommandPackage, so switching them
 * affects every frame built afterwards. Parser keeps the tail of an unfinished frame between
 * feeds, so one Parser belongs to one stream.
 */
package garnovex.core.protocol;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One command or reply on the link. On the wire each is a start char, the command byte, the
 * payload length (one byte) and the payload. Multi-byte numbers in a payload are little-endian.
 */
public class DataPackage {
    public static final byte DEFAULT_START_CHAR = 0x1F;
    public static final byte EXTENDED_START_CHAR = 0x1E;
    /**
     * The start char that new command packages use.
     */
    public static byte startChar = DEFAULT_START_CHAR;
    /**
     * Set when the printer has the extended parameter set.
     */
    public static boolean extendedParams = false;

    public final byte command;
    /**
     * Kept as given, not copied; payload hands out a copy instead.
     */
    public final byte[] data;

    public DataPackage(byte command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    public static void useDefaultStartChar() {
        startChar = DEFAULT_START_CHAR;
    }

    public static void useExtendedStartChar() {
        startChar = EXTENDED_START_CHAR;
    }

    public static boolean hasExtendedParams() {
        return extendedParams;
    }

    public int length() {
        return data.length;
    }

    public byte[] payload() {
        return data.clone();
    }

    public Reader reader() {
        return new Reader();
    }

    /**
     * Reads the payload front to back. Reading past its end throws.
     */
    public final class Reader {
        private int position;

        public byte readByte() {
            if (position >= data.length) {
                throw new IndexOutOfBoundsException("end of package " + command);
            }
            return data[position++];
        }

        public short readShort() {
            // Low byte first, and Java evaluates the left operand first: bytes 34 12 give 0x1234.
            return (short) (readByte() & 0xff | (readByte() & 0xff) << 8);
        }

        public int readWord() {
            // Unsigned: bytes FF FF give 65535, not -1.
            return readShort() & 0xffff;
        }

        public int readInt() {
            // Example: bytes 78 56 34 12 give 0x12345678; a set top bit makes the result negative.
            return readWord() | readWord() << 16;
        }

        public byte[] readBytes(int count) {
            // Position moves only after the check passes, so a failed read leaves it unchanged.
            if (count < 0 || count > remaining()) {
                throw new IndexOutOfBoundsException("end of package " + command);
            }
            position += count;
            return Arrays.copyOfRange(data, position - count, position);
        }

        public byte[] readRemaining() {
            return readBytes(remaining());
        }

        public String readString() {
            return readString("UTF-8");
        }

        /**
         * The text up to a zero byte (which is skipped) or the end of the payload.
         */
        public String readString(String charset) {
            int end = position;
            while (end < data.length && data[end] != 0) {
                end++;
            }
            String text = new String(data, position, end - position, Charset.forName(charset));
            // Steps over the zero byte, but never past the end when there is none. Example:
            // payload 41 42 00 43 read from 0 gives "AB" and position 3.
            position = Math.min(end + 1, data.length);
            return text;
        }

        public int remaining() {
            return data.length - position;
        }
    }

    /**
     * Cuts a byte stream into packages; bytes of an unfinished package wait for the next feed.
     * Both start chars are accepted, and bytes before a start char are skipped.
     */
    public static final class Parser {
        private byte[] pending = new byte[0];

        public List<DataPackage> feed(byte[] bytes, int offset, int count) {
            byte[] all = Arrays.copyOf(pending, pending.length + count);
            System.arraycopy(bytes, offset, all, pending.length, count);
            List<DataPackage> packages = new ArrayList<>();
            int index = 0;
            while (index < all.length) {
                if (all[index] != DEFAULT_START_CHAR && all[index] != EXTENDED_START_CHAR) {
                    index++;
                    continue;
                }
                // The header must be complete before its length byte can be read, then header and
                // payload. Example: 1F 05 04 AA BB waits, since 3 + 4 = 7 bytes are needed and 5
                // are there.
                if (all.length - index < 3 || all.length - index < 3 + (all[index + 2] & 0xff)) {
                    break;
                }
                int end = index + 3 + (all[index + 2] & 0xff);
                packages.add(new DataPackage(all[index + 1], Arrays.copyOfRange(all, index + 3, end)));
                index = end;
            }
            // Keeps everything from the first unfinished frame on; when the loop ran to the end,
            // pending becomes empty and skipped noise is gone.
            pending = Arrays.copyOfRange(all, index, all.length);
            return packages;
        }
    }
}
