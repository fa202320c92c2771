package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.soundcloud.android.crop.Crop;

/**
 * Square crop of a picture, by the android-crop library. Its result codes are the library's:
 * RESULT_OK with the cropped picture, or Crop.RESULT_ERROR (404).
 */
public class CropImageActivity extends com.soundcloud.android.crop.CropImageActivity {

    public static Intent newIntent(Context context, Uri source, Uri output) {
        return Crop.of(source, output).asSquare().getIntent(context).setClass(context, CropImageActivity.class);
    }

    public static Uri getCroppedImageUri(Intent result) {
        return Crop.getOutput(result);
    }
}
