package it.tgs.facesmash.layout.widget.cropper;

import android.media.ExifInterface;

import java.io.IOException;

import it.tgs.library.util.Log;

public class CropUtil {

    /**
     * @return the clockwise rotation in degrees that the image's EXIF orientation asks for, 0
     * when it has none or cannot be read
     */
    public static int getExifRotation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w("CropUtil.getExifRotation", "e = " + e);
            return 0;
        }
    }
}
