package it.tgs.library.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps a copy of the APK's assets in a folder on disk, so that they can be read with java.io.File.
 */
public final class AssetsManager
{
    private static File root;

    private AssetsManager() {}

    /**
     * Copies the assets into the app's files folder; an asset already there is kept.
     */
    public static synchronized void init(Context context) {
        if (root != null) return;
        File folder = new File(context.getFilesDir(), "assets");
        try {
            copy(context.getAssets(), "", folder);
        } catch (IOException e) {
            Log.e("AssetsManager.init", "e = " + e, e);
        }
        root = folder;
    }

    /**
     * @return the folder on disk that holds the assets; {@link #init(Context)} comes first
     */
    public static String getAbsolutePath() {
        return root.getAbsolutePath();
    }

    /**
     * @return the path on disk of an asset file or folder
     */
    public static String getAssetPath(Context context, String name) {
        init(context);
        return new File(root, name).getAbsolutePath();
    }

    private static void copy(AssetManager assets, String path, File dst) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            dst.mkdirs();
            for (String child : children) {
                copy(assets, path.isEmpty() ? child : path + "/" + child, new File(dst, child));
            }
        } else if (!path.isEmpty() && !dst.exists()) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assets.open(path);
                out = new FileOutputStream(dst);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // a platform asset that cannot be read is left out
                Log.w("AssetsManager.copy", path + ": " + e);
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
    }
}
