/*
 * Looks up video thumbnail file paths in the platform media store. Each method queries the
 * external video thumbnails table and returns the matching path or null. A cursor that was opened
 * is closed in a finally block, whether the lookup returns a path or not.
 */
package it.tgs.facesmash.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class ThumbUtils extends ThumbnailUtils {

    /**
     * The argument is compared with the video table's _data column, so it must be the video's file
     * path as stored there. The subquery maps that path to the video's _id.
     */
    public static String getThumbnailPath(Context context, String videoId) {
        Cursor thumbCursor = null;

        String VIDEOTHUMBNAIL_TABLE[] = { MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA };

        ContentResolver resolver = context.getContentResolver();
        thumbCursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                VIDEOTHUMBNAIL_TABLE, "video_id In ( select _id from video where _data =?)",
                new String[]{ videoId } , null);

        try {
            if (thumbCursor!=null && thumbCursor.moveToFirst()) {
                // Index 1 is the DATA column, the second entry of the projection.
                return thumbCursor.getString(1);
            }

            return null;
        } finally {
            if (thumbCursor != null) thumbCursor.close();
        }
    }


    public static String getThumbnailPathForLocalFile(Context context, String fileUri) {
        String[] VIDEOTHUMBNAIL_TABLE = { MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA };

        Cursor thumbCursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            thumbCursor = resolver.query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    VIDEOTHUMBNAIL_TABLE,
                    "video_id In ( select _id from video where _data =?)",
                    new String[]{ fileUri }, null);

            if (thumbCursor.moveToFirst()) {
                int columnIndex = thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
                return thumbCursor.getString(columnIndex);
            } else {
                return null;
            }
        } finally {
            if (thumbCursor != null) {
                thumbCursor.close();
            }
        }
    }

    public static String getPath(Context context, String videoId) {
        String[] PATH_PROJECTION = {MediaStore.Video.Thumbnails.DATA};

        Cursor cursor = null;

        try {
            Uri uri = Uri.parse(videoId);
            String id = uri.getLastPathSegment();
            cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    PATH_PROJECTION, MediaStore.Video.Thumbnails.KIND + " = "
                            + MediaStore.Video.Thumbnails.MINI_KIND + " AND "
                            + MediaStore.Video.Thumbnails.VIDEO_ID + " = ?", new String[]{ id }, null);

            if (cursor != null && cursor.moveToFirst()) {
                int pathIndex = 0;
                return cursor.getString(pathIndex);
            }
        } catch (Throwable ex) {
            Log.e("ThumbUtils.getPath", "Throwable: " + ex, ex);
        } finally {
            if (cursor != null) { cursor.close(); }
        }
        return null;
    }
}
