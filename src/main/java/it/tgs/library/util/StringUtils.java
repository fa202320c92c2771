/*
 * String helpers: null-or-empty checks, and reading a whole APK asset into a String.
 */
package it.tgs.library.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringUtils
{
    private StringUtils() {}

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Reads a whole asset of the APK as UTF-8 text.
     */
    public static String readFromAsset(String name, Context context) throws IOException {
        // open throws before the try when the asset is missing, so there is then nothing to close.
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // All bytes are gathered before decoding, so a multi-byte UTF-8 character split
            // between two reads stays whole.
            return out.toString("UTF-8");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
