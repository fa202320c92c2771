/*
 * Builds the intents the app hands to other apps: mail to support, a channel page, the app's store
 * page, video sharing, and choosers for photos and custom masks. None of them is started here;
 * callers start them.
 */
package it.tgs.facesmash.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.MaskSource;

/**
 * The intents that the app sends to other apps.
 */
public class IntentUtils {

    public static Intent getEmailIntent() {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
    }

    public static Intent getYoutubeIntent(String channelId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/" + channelId));
    }

    /**
     * The app's page in the store.
     */
    public static Intent getRateAppIntent(Context context) {
        // The market scheme needs a store app to handle it; the id is this app's own package name.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    public static Intent getShareVideoIntent(File videoFile, String packageName) {
        // setPackage sends the share straight to the one given app, with no chooser shown.
        return new Intent(Intent.ACTION_SEND).setType("video/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile)).setPackage(packageName);
    }

    public static Intent getShareVideoIntent(File videoFile) {
        // Turns the file into a file Uri and delegates to the Uri variant, which wraps the share
        // in a chooser.
        return getShareVideoIntent(Uri.fromFile(videoFile));
    }

    public static Intent getShareVideoIntent(Uri videoUri) {
        // The chooser has a null title, and the user picks the target app on every share.
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, videoUri);
        return Intent.createChooser(send, null);
    }

    /**
     * A picture from the gallery, or a new one from the camera.
     */
    public static Intent getPhotoChooserIntent(Context context) {
        Intent chooser = Intent.createChooser(MaskSource.GALLERY.getIntent(context), context.getString(R.string.pick_photo));
        // EXTRA_INITIAL_INTENTS puts camera capture into the same chooser, next to the apps that
        // handle the gallery intent.
        return chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
    }

    /**
     * The sources of a custom mask: the gallery, with the camera and the image search beside it.
     */
    public static Intent getCustomMaskChooser(Activity activity) {
        Intent chooser = Intent.createChooser(MaskSource.GALLERY.getIntent(activity), activity.getString(R.string.category_custom_mask));
        // Camera and image search are added as extra options in the chooser, next to the gallery
        // handlers, and all three come from MaskSource.
        return chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                new Parcelable[]{MaskSource.CAMERA.getIntent(activity), MaskSource.GOOGLE.getIntent(activity)});
    }
}
