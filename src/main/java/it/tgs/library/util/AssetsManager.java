package it.tgs.library.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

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
            // the platform's own assets are listed beside the APK's: they are left out
            Set<String> system = new HashSet<>();
            for (String name : Resources.getSystem().getAssets().list("")) system.add(name.split("/")[0]);
            AssetManager assets = context.getAssets();
            for (String name : assets.list("")) {
                if (!system.contains(name.split("/")[0])) copy(assets, name, new File(folder, name));
            }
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

    /**
     * A folder is listed and copied entry by entry; an asset that is a file is copied, its folders
     * made first.
     */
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
                dst.getParentFile().mkdirs();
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
