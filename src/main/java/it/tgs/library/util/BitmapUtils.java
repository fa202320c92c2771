/*
 * Static helpers that load, save, scale, rotate, crop and circle-mask Android bitmaps. The two
 * async loaders decode on an AsyncTask background thread and deliver the result on the UI thread,
 * either to a ResponseListener or straight into an ImageView. The file loader can pass the decoded
 * bitmap through circle before it returns. savePNG and saveJPEG share save, which only logs an
 * IOException, so callers get no failure signal. Streams are closed with IOUtils.closeQuietly in
 * finally blocks.
 */
package it.tgs.library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class BitmapUtils
{
    /**
     * onResponse always gets a non-null bitmap; onErrorResponse covers an IOException while
     * opening or reading and data that decodeStream could not decode, since both end as null.
     */
    public interface ResponseListener {
        void onResponse(Bitmap image);

        void onErrorResponse();
    }

    private BitmapUtils() {}

    /**
     * Downloads the image at the uri off the UI thread; the listener runs on the UI thread.
     */
    public static void loadFromUrlAsync(final Uri uri, final ResponseListener listener) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                InputStream in = null;
                try {
                    in = new URL(uri.toString()).openStream();
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.w("BitmapUtils.loadFromUrlAsync", "e = " + e);
                    // null is the single failure signal that onPostExecute turns into
                    // onErrorResponse.
                    return null;
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    listener.onResponse(bitmap);
                } else {
                    listener.onErrorResponse();
                }
            }
        }.execute();
    }

    public static void loadFromFileAsync(String path, ImageView imageView) {
        loadFromFileAsync(path, imageView, false);
    }

    /**
     * Decodes the file off the UI thread and shows it, cropped to a circle when asked.
     */
    public static void loadFromFileAsync(final String path, final ImageView imageView, final boolean circle) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                // decodeFile returns null for a missing or undecodable file; the check keeps
                // circle from ever getting null.
                return bitmap != null && circle ? circle(bitmap) : bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // On failure the ImageView keeps what it showed before, and no one is told.
                if (bitmap != null) imageView.setImageBitmap(bitmap);
            }
        }.execute();
    }

    public static void loadImage(String path, ImageView imageView) {
        // Decodes on the calling thread; a null result clears the ImageView.
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    public static void savePNG(File file, Bitmap bitmap) {
        // PNG is lossless, so compress ignores the quality value for it.
        save(file, bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    public static void saveJPEG(File file, Bitmap bitmap) {
        save(file, bitmap, Bitmap.CompressFormat.JPEG, 90);
    }

    private static void save(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // An IOException from opening the file is only logged, and the file is left as far as
            // it got.
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Log.e("BitmapUtils.save", "e = " + e, e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Decodes the file subsampled by a power of two, so that it is not much larger than
     * maxWidth x maxHeight.
     */
    public static Bitmap decodeBigFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight, allocating no pixels and returning
        // null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The size doubles while one more halving still keeps both sides at or above the limits;
        // 4000x3000 with limits 1000x700 gives 2 (2000x1500), then 4 (1000x750), and stops there
        // because 4000/8 = 500 is under 1000.
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        // A fresh Options turns inJustDecodeBounds off, so this pass decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Zero degrees returns the same instance, so a caller must not recycle the input assuming
        // it got a copy.
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the rotated pixels; for angles that are not multiples of 90 the
        // result grows to hold the rotated corners.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Cuts a width x height area out of the bitmap.
     *
     * @param origin top left corner of the area, or null to center it
     * @param recycle recycles the source bitmap
     */
    public static Bitmap crop(Bitmap bitmap, int width, int height, @Nullable Point origin, boolean recycle) {
        // Width and height are clamped to the bitmap, but a given origin is used as is, so origin
        // plus size must stay inside or createBitmap throws IllegalArgumentException.
        width = Math.min(width, bitmap.getWidth());
        height = Math.min(height, bitmap.getHeight());
        // Centered case: a 1000x800 bitmap cut to 600x600 gives x = 200 and y = 100.
        int x = origin != null ? origin.x : (bitmap.getWidth() - width) / 2;
        int y = origin != null ? origin.y : (bitmap.getHeight() - height) / 2;
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
        // createBitmap can hand back the source itself when the area is the whole bitmap, and
        // recycling it then would ruin the result.
        if (recycle && cropped != bitmap) bitmap.recycle();
        return cropped;
    }

    /**
     * The largest centered circle of the bitmap, transparent outside.
     */
    public static Bitmap circle(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader so the centered square lands on the result; a 400x300 bitmap gives
        // size 300 and a translation of -50, 0.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float radius = size / 2f;
        // The new ARGB_8888 bitmap starts fully transparent, so only the anti-aliased disc gets
        // pixels.
        canvas.drawCircle(radius, radius, radius, paint);
        return result;
    }
}
