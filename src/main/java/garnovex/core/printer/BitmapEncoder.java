/*
 * Collects any number of bitmaps into one job: each addBitmap appends a whole page. build hands
 * the job over only when every add succeeded.
 */
package garnovex.core.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import garnovex.core.bluetooth.BluetoothUtils;
import garnovex.core.protocol.CommandPackage;

/**
 * Encodes bitmaps as pages of one-bit lines: a page start (width and height, 2 bytes each), a
 * line per pixel row (8 pixels a byte, first pixel in the top bit, 1 for a dark pixel) and a
 * page end. Lines are cut to the printer's print width.
 */
final class BitmapEncoder {
    static final byte PAGE_START = 0x30;
    static final byte LINE = 0x31;
    static final byte PAGE_END = 0x32;
    /**
     * 255 bytes of 8 pixels, 2040 pixels. A print width of 0 or less also gives 2040.
     */
    private static final int MAX_WIDTH = 255 * 8;
    private final int printWidth;
    private final CommandPackage.Job job = new CommandPackage.Job();
    private boolean failed;

    /**
     * The encoding needs only the print width of the params; the model adds nothing to it.
     */
    BitmapEncoder(BluetoothUtils.ModelInfo info, PrinterApi.PrinterParams params) {
        printWidth = params.printWidth > 0 ? Math.min(params.printWidth, MAX_WIDTH) : MAX_WIDTH;
    }

    void addBitmap(Bitmap bitmap, Bundle options) {
        int width = Math.min(bitmap.getWidth(), printWidth);
        int height = bitmap.getHeight();
        // Width and height go low byte first, so a width of 384 sends 128 and then 1. Only the low
        // 16 bits of the height are sent.
        add(PAGE_START, (byte) width, (byte) (width >>> 8), (byte) height, (byte) (height >>> 8));
        int[] pixels = new int[width];
        for (int row = 0; row < height; row++) {
            bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
            // The division rounds up: 384 pixels fill 48 bytes, while 385 need 49.
            byte[] line = new byte[(width + 7) / 8];
            for (int column = 0; column < width; column++) {
                int pixel = pixels[column];
                // These are the Rec. 601 luma weights. A pixel is dark when its alpha is 128 or
                // more and its luma is under 128, so transparent black prints nothing. Column 10
                // sets bit 0x20 of byte 1.
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    line[column / 8] |= (byte) (0x80 >>> column % 8);
                }
            }
            add(LINE, line);
        }
        add(PAGE_END);
    }

    private void add(byte command, byte... payload) {
        // Once an add fails, failed stays true. Later adds still run, but build returns null.
        failed |= !job.add(command, payload);
    }

    /**
     * The job of the bitmaps added, or null when one could not be encoded.
     */
    CommandPackage.Job build() {
        return failed ? null : job;
    }
}
