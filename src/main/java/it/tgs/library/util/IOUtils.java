/*
 * Closing helper for finally blocks: a failure on close is logged, not thrown, so it cannot
 * replace the block's own result or exception.
 */
package it.tgs.library.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils
{
    private IOUtils() {}

    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w("IOUtils.closeQuietly", "e = " + e);
        }
    }
}
