/*
 * Glide transformation that hands each decoded bitmap to BitmapUtils.circle, ignoring the pool and
 * the requested output size.
 */
package it.tgs.facesmash.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import it.tgs.library.util.BitmapUtils;

/**
 * Glide transformation that crops the image to its largest centered circle.
 */
public class CropCircleTransformation extends BitmapTransformation {

    public CropCircleTransformation(BitmapPool pool) {
        super(pool);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return BitmapUtils.circle(toTransform);
    }

    @Override
    public String getId() {
        // Glide uses this id in its cache key, so the string must change whenever the
        // transformation's output changes.
        return "CropCircleTransformation()";
    }
}
