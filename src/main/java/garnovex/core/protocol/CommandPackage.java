/*
 * Builds outgoing command frames into 512-byte buffers and links full buffers into a chain for one
 * job. Each add writes a frame whole or not at all, so a buffer never holds half a frame. The
 * start char is read from DataPackage when a frame is added, so frames added before and after a
 * switch can differ.
 */
package garnovex.core.protocol;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Commands framed for the printer (see DataPackage), in a buffer of fixed capacity.
 */
public class CommandPackage {
    public static final int CAPACITY = 512;
    public final byte[] buffer = new byte[CAPACITY];
    private int size;

    public int size() {
        return size;
    }

    public boolean add(byte command) {
        return add(command, new byte[0]);
    }

    public boolean add(byte command, byte value) {
        return add(command, new byte[]{value});
    }

    /**
     * Example: 0x1234 gives bytes 12 34 big-endian and 34 12 otherwise.
     */
    public boolean add(byte command, short value, boolean bigEndian) {
        byte high = (byte) (value >>> 8);
        byte low = (byte) value;
        return add(command, bigEndian ? new byte[]{high, low} : new byte[]{low, high});
    }

    /**
     * False, with nothing added, when the payload is over 255 bytes or the package is full.
     */
    public boolean add(byte command, byte[] payload) {
        // Each frame takes 3 header bytes plus its payload. Example: at size 500, a 9-byte payload
        // needs exactly 512 and fits, a 10-byte one is refused.
        if (payload.length > 255 || size + 3 + payload.length > buffer.length) {
            return false;
        }
        buffer[size++] = DataPackage.startChar;
        buffer[size++] = command;
        buffer[size++] = (byte) payload.length;
        System.arraycopy(payload, 0, buffer, size, payload.length);
        size += payload.length;
        return true;
    }

    /**
     * A package of a job, linked to the one sent after it.
     */
    public static class Chunk extends CommandPackage {
        private Chunk next;

        public Chunk next() {
            return next;
        }
    }

    /**
     * The commands of one print or send, cut into chunks. firstChunk restarts it, so copies resend
     * the same chunks.
     */
    public static class Job {
        private static final AtomicInteger lastId = new AtomicInteger();
        /**
         * Ids come from one counter shared by all jobs and start at 1.
         */
        private final int id = lastId.incrementAndGet();
        private Chunk first;
        private Chunk last;

        public boolean add(byte command, byte... payload) {
            if (last != null && last.add(command, payload)) {
                return true;
            }
            Chunk chunk = new Chunk();
            // A fresh chunk refuses only a payload over 255 bytes; then nothing is linked, so the
            // job never keeps an empty chunk.
            if (!chunk.add(command, payload)) {
                return false;
            }
            if (last == null) {
                first = chunk;
            } else {
                last.next = chunk;
            }
            last = chunk;
            return true;
        }

        public Chunk firstChunk() {
            return first;
        }

        public boolean isEmpty() {
            return first == null;
        }

        public int getId() {
            return id;
        }
    }
}
