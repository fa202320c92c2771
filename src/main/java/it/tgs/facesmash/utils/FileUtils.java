package it.tgs.facesmash.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import it.tgs.library.util.IOUtils;
import it.tgs.library.util.Log;

/**
 * File and folder copies that keep each file's date, and deletes of whole trees.
 */
public class FileUtils {

    /**
     * Copies a file, or a folder with all it holds; missing folders are created.
     *
     * @return false when something could not be copied
     */
    public static boolean copy(File src, File dst) {
        if (src.isDirectory()) {
            dst.mkdirs();
            boolean result = true;
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    result &= copy(child, new File(dst, child.getName()));
                }
            }
            return result;
        }
        File parent = dst.getParentFile();
        if (parent != null) parent.mkdirs();
        return copyFile(src, dst);
    }

    /**
     * Copies one file over dst and gives dst the date of src.
     */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.w("FileUtils.copyFile", "e = " + e);
            return false;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        dst.setLastModified(src.lastModified());
        return true;
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void forceDelete(File file) throws IOException {
        if (file.isDirectory()) cleanDirectory(file);
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to delete " + file);
        }
    }

    /**
     * Deletes what a folder holds and keeps the folder.
     */
    public static void cleanDirectory(File dir) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) throw new IOException("Not a directory: " + dir);
        for (File child : children) {
            forceDelete(child);
        }
    }
}
