/*
 * Wraps Glide image loading for the app's image views. The public overloads get a RequestManager
 * from an Activity, Fragment or Context through the with methods. They then apply a shared
 * centre-crop, cross-fade and fallback-drawable chain before loading into the view, and mask
 * previews switch to a GIF request when the mask reports one. getCacheFile and getBitmap run a
 * blocking Glide load on an AsyncTask thread and report the File or Bitmap on the main thread
 * through TargetListener. clearCache empties Glide's memory cache and the files in its photo cache
 * directory.
 */
package it.tgs.facesmash.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.GifTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.request.FutureTarget;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.bean.User;

import java.io.File;
import java.util.concurrent.ExecutionException;

public final class GlideUtils {
    /**
     * Binding the request to the Activity ties the load to that Activity's lifecycle, so Glide can
     * pause or cancel it along with the Activity.
     */
    public static void loadModelPreview(Activity activity, Mask mask, ImageView imageView) {
        RequestManager requestBuilder = with(activity);
        loadModelPreview(requestBuilder, mask, imageView);
    }

    public static void loadModelPreview(Fragment fragment, Mask mask, ImageView imageView) {
        RequestManager requestBuilder = with(fragment);
        loadModelPreview(requestBuilder, mask, imageView);
    }

    public static void loadModelPreview(Context context, Mask mask, ImageView imageView) {
        RequestManager requestBuilder = with(context);
        loadModelPreview(requestBuilder, mask, imageView);
    }

    /**
     * Both branches load the preview URL with centre crop and cross-fade. Only the GIF branch
     * calls asGif, which makes Glide decode the URL as an animated GIF instead of a still
     * drawable.
     */
    private static void loadModelPreview(RequestManager requestBuilder, Mask mask, ImageView imageView) {
        if (mask.isGifPresent()) {
            GifTypeRequest<String> request = requestBuilder.load(mask.getPreviewURL()).asGif();
            request.centerCrop().crossFade().into(imageView);
        } else {
            DrawableRequestBuilder<String> request = requestBuilder.load(mask.getPreviewURL());
            request.centerCrop();
            request.crossFade();
            request.into(imageView);
        }
    }


    private static void loadModelPreview(RequestManager requestBuilder, Mask mask, ImageView imageView,
                                         boolean withCircleCrop, BitmapPool pool) {
        if (mask.isGifPresent()) {
            GifTypeRequest<String> request = requestBuilder.load(mask.getPreviewURL()).asGif();
            request.centerCrop().crossFade().into(imageView);
        } else {
            DrawableRequestBuilder<String> request = requestBuilder.load(mask.getPreviewURL());
            request.centerCrop();
            request.crossFade();
            request.into(imageView);
        }
    }

    /**
     * Both the Uri and the String overloads finish in into(), so they share the crop, the fade and
     * the profile placeholder shown on error.
     */
    public static void loadImage(Context context, Uri imageUri, ImageView imageView) {
        DrawableTypeRequest<Uri> request = GlideUtils.with(context).load(imageUri);
        GlideUtils.into(request, imageView);
    }

    public static void loadImage(Context context, String imageUri, ImageView imageView) {
        DrawableTypeRequest<String> request = GlideUtils.with(context).load(imageUri);
        GlideUtils.into(request, imageView);
    }

    /**
     * fromMediaStore makes Glide resolve the file Uri through its media store loader, which can
     * use the store's thumbnail. No crop, fade or error drawable is set on this path.
     */
    public static void loadMediaThumb(Context context, File srcFile, ImageView imageView) {
        DrawableRequestBuilder<Uri> request = GlideUtils.with(context).fromMediaStore().load(Uri.fromFile(srcFile));
        request.into(imageView);
    }

    /**
     * The URL comes from the stored signed-in user through UserManager. With no user or no URL the
     * view is left as it is and only an error is logged. A URL that fails to load shows the
     * profile placeholder.
     */
    public static void loadUserIcon(Context context, ImageView imageView) {
        String imageUrl = UserManager.getInstance(context).getImageUrl();
        Log.d("GlideUtils.loadUserIcon", "ImageUrl: " + imageUrl);
        if (imageUrl != null ) {
            with(context)
                    .load(imageUrl)
                    .centerCrop()
                    .crossFade()
                    .error(R.drawable.ic_logo_img_profile)
                    .into(imageView);
        } else {
            Log.e("GlideUtils.loadUserIcon", "impossible loading image");
        }
    }

    /**
     * Passes the given user's URL straight to Glide with the same crop, fade and placeholder
     * chain, without the null check of the one-argument version.
     */
    public static void loadUserIcon(Context context, User user, ImageView imageView) {
        with(context)
                .load(user.getImageUrl())
                .centerCrop()
                .crossFade()
                .error(R.drawable.ic_logo_img_profile)
                .into(imageView);
    }

    /**
     * Package-private, so other classes in this package can reuse the common chain: centre crop,
     * cross-fade, and the profile placeholder when loading fails.
     */
    static void into(DrawableTypeRequest request, ImageView imageView) {
        request.centerCrop()
                .crossFade()
                .error(R.drawable.ic_logo_img_profile)
                .into(imageView);

    }

    public static RequestManager with(Activity activity) {
        return Glide.with(activity);

    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static RequestManager with(Fragment fragment) {
        return Glide.with(fragment);
    }

    /**
     * Overloads exist for both the platform Fragment and the support Fragment because they are
     * unrelated types to Glide.
     */
    public static RequestManager with(android.app.Fragment fragment) {
        return Glide.with(fragment);
    }

    /**
     * Uses an AsyncTask because FutureTarget.get blocks until the download ends, which must not
     * happen on the main thread. onPostExecute runs on the main thread, so the listener may update
     * views.
     */
    public static void getCacheFile(final Context context, final String contentUri, final int width, final int height,
                                    final TargetListener<File> targetListener) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                // downloadOnly keeps the source data in Glide's disk cache without decoding it,
                // and returns a future for that cached File.
                FutureTarget<File> target = GlideUtils.with(context).load(contentUri).downloadOnly(width, height);
                try {
                    File contentFile = target.get();
                    Log.d(".getCacheFile", "contentFile: " + contentFile);
                    return contentFile;
                } catch (InterruptedException e) {
                    Log.e(".getCacheFile", "InterruptedException: " + e, e);
                } catch (ExecutionException e) {
                    Log.e(".getCacheFile", "ExecutionException: " + e, e);
                }
                // An interrupted or failed download becomes null, which onPostExecute reports as
                // onErrorResponse.
                return null;
            }

            @Override
            protected void onPostExecute(File targetFile) {
                if (targetFile != null) {
                    targetListener.onResponse(targetFile);
                } else  {
                    targetListener.onErrorResponse();
                }
            }
        }.execute();
    }

    /**
     * fitCenter scales the decoded Bitmap to fit inside width by height and keeps the aspect
     * ratio. For example, a 2000x1000 source with a 500x500 target comes back at about 500x250.
     */
    public static void getBitmap(final Context context, final String contentUri, final int width, final int height,
                                 final TargetListener<Bitmap> targetListener) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    return GlideUtils
                            .with(context)
                            .load(contentUri)
                            .asBitmap()
                            .fitCenter()
                            .into(width, height)
                            .get();
                } catch (InterruptedException e) {
                    Log.e("getBitmap.doInBackground", "InterruptedException: " + e, e);
                } catch (ExecutionException e) {
                    Log.e("getBitmap.doInBackground", "ExecutionException: " + e, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap targetFile) {
                if (targetFile != null) {
                    targetListener.onResponse(targetFile);
                } else  {
                    targetListener.onErrorResponse();
                }
            }
        }.execute();
    }

    /**
     * Glide requires clearMemory to run on the main thread. The disk pass deletes only the direct
     * children of the cache directory; a subdirectory that still holds files cannot be deleted and
     * is logged.
     */
    public static void clearCache(Context context) {
        Log.i("GlideUtils.clearCache", "Clearing Cache");
        Glide.get(context).clearMemory();
        File dir = Glide.getPhotoCacheDir(context);
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                if (!f.delete()) {
                    Log.w("GlideUtils", "clearCache: cannot delete: " + f);
                }
            }
        }
    }

    //Interfaces
    public interface TargetListener<T>  {
        /**
         * For each getCacheFile or getBitmap call, exactly one of these two methods is invoked, on
         * the main thread, once the background work ends.
         */
        public void onResponse(T target);
        public void onErrorResponse();
    }

    // This class is not publicly instantiable.
    private GlideUtils() {}

}
