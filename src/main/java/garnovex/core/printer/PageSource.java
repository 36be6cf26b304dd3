/*
 * A source of page bitmaps, which the printer's print call takes.
 */
package garnovex.core.printer;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Pages to print, one bitmap each.
 */
public interface PageSource {
    List<Bitmap> getPages();
}
