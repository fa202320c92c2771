package it.tgs.facesmash.utils;

import android.os.AsyncTask;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Keeps code dealing with zip files.
 */
public class ZipUtils {

    /**
     * Creates a zip file <code>dstFile</code>, compressed from input
     * <code>srcFile</code>, optionally protected by <code>password</code>.
     *
     * @param srcFile A file or directory to compress and store in the zip
     * @param dstZipFile The output zip file, destination.
     * @param password Password protection to zip file.
     * @throws ZipException
     */
    public static void createZipFile(File srcFile, File dstZipFile, @Nullable String password)
                                                                        throws ZipException {
        ZipFile zipFile = new ZipFile(dstZipFile);
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

        // AES-256 encryption is applied only when a password is given; extractZipFile reads it as
        // it reads standard zip encryption. Null leaves the entries unencrypted.
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);
        }

        // For a directory, each direct child is added separately with the same parameters.
        if (srcFile.isDirectory())  {
            for (File f : srcFile.listFiles()) {
                zipFile.addFile(f, parameters);
            }
        } else  {
            zipFile.addFile(srcFile, parameters);
        }
    }

    /**
     * Extracts all files in the compressed file <code>zipFile</code> in the
     * <code>dstFolder</code> directory.
     *
     * @param zipFile The source compressed file to decompress.
     * @param dstFolder The destination folder where files extracted are located.
     * @throws ZipException
     */
    public static void extractZipFile(File zipFile, File dstFolder) throws ZipException {
        extractAll(new ZipFile(zipFile), dstFolder);
    }

    /**
     * Extracts all files in the compressed file <code>zipFile</code> in the
     * <code>dstFolder</code> directory.
     *
     * @param zipFile The source compressed file to decompress.
     * @param dstFolder The destination folder where files extracted are located.
     * @throws ZipException
     */
    public static void extractZipFile(File zipFile, File dstFolder, String password)
                                                                        throws ZipException {
        extractZipFile(new ZipFile(zipFile), dstFolder, password);
    }

    /**
     * Extracts all files in the compressed file <code>zipFile</code> in the
     * <code>dstFolder</code> directory.
     *
     * @param zipFile The source compressed file to decompress.
     * @param dstFolder The destination folder where files extracted are located.
     * @throws ZipException
     */
    public static void extractZipFile(ZipFile zipFile, File dstFolder, String password)
                                                                            throws ZipException {
        // The password is set only for encrypted archives, so null is accepted for plain ones.
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }
        extractAll(zipFile, dstFolder);
    }

    private static void extractAll(ZipFile zipFile, File dstFolder) throws ZipException {
        // Every entry is validated before extraction starts, so an archive with one entry outside
        // dstFolder writes nothing.
        checkEntriesInside(zipFile, dstFolder);
        zipFile.extractAll(dstFolder.getPath());
    }

    private static void checkEntriesInside(ZipFile zipFile, File dstFolder) throws ZipException {
        try {
            String basePath = dstFolder.getCanonicalPath();
            // The trailing separator excludes sibling folders. With base /data/out, /data/out2/a
            // passes a bare prefix test but fails against /data/out/.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            List headers = zipFile.getFileHeaders();
            if (headers == null) {
                return;
            }
            for (Object header : headers) {
                String name = ((FileHeader) header).getFileName();
                // Canonical paths resolve ".." and links, e.g. entry "../x" under /data/out
                // becomes /data/x and is rejected.
                String entryPath = new File(basePath, name).getCanonicalPath();
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                    throw new ZipException("Entry outside destination folder: " + name);
                }
            }
        } catch (IOException e) {
            // Canonicalisation failures are rethrown as ZipException, so callers handle a single
            // exception type.
            throw new ZipException(e);
        }
    }

    /**
     * Generic asyncTask to be used without lifecycle specifications.
     * If more specific behaviour is required, an inner-class implementation can
     * simply be created exactly as the specialized {@code SimpleZipCreator}
     * or the respective {@code SimpleZipExtractor}.
     *
     * This abstract class cannot be instantiated as is, but only through
     * subclasses.
     */
    public static abstract class Zipper extends AsyncTask<Void, Void, Throwable> {

        /**
         * Values for ZipMode; the IntDef lets lint flag any other int passed as mode.
         */
        protected static final int CREATOR = 0;
        protected static final int EXTRACTOR = 1;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                ZipUtils.Zipper.CREATOR,
                ZipUtils.Zipper.EXTRACTOR
        })
        protected @interface ZipMode {}

        private
                @ZipMode int mode;
        private OnZipWorkerListener listener;
        private String password;

        private File srcFile;
        private File dstFolder;

        /**
         * @param srcFile For mode {@link Zipper#CREATOR} a directory or a file
         *                to zip, otherwise the (encrypted or not) zip file to
         *                decompress.
         *
         * @param dstFolder For mode {@link Zipper#CREATOR} the name of the
         *                  zipfile to be created, otherwise the directory
         *                  where files will be extracted.
         *
         * @param mode    One of {@link Zipper#CREATOR} or {@link Zipper#EXTRACTOR}.
         */
        public Zipper(File srcFile, File dstFolder, @ZipMode int mode) {
            this.srcFile = srcFile;
            this.dstFolder = dstFolder;
            this.mode = mode;
        }

        public Zipper setPassword(String password) {
            this.password = password;
            return this;
        }

        public Zipper setListener(OnZipWorkerListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            // Failures are returned rather than thrown, so onPostExecute can hand them to the
            // listener on the main thread. Only ZipException is caught; other exceptions escape
            // the task.
            Throwable ex = null;
            try {
                switch (mode) {
                    case CREATOR:
                        createZipFile(srcFile, dstFolder, password);
                        break;
                    case EXTRACTOR:
                        extractZipFile(srcFile, dstFolder, password);
                        break;
                    default:
                        // An unknown mode is reported to the listener as an error rather than
                        // ignored.
                        ex = new UnsupportedOperationException();
                        break;
                }
            } catch (ZipException e) {
                ex = e;
            }
            return ex;
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
            // Without a listener, the result is dropped.
            if (listener != null) {
                if (throwable == null) {
                    // In CREATOR mode dstFolder holds the created zip file, so onSuccess receives
                    // that file.
                    listener.onSuccess(dstFolder);
                } else  {
                    listener.onError(throwable);
                }
            }
        }

        public interface OnZipWorkerListener {
            void onSuccess(File output);
            void onError(Throwable throwable);
        }
    }

    /**
     * Creates a worker for compressing a {@code srcFile} to a {@code dstZipFile}
     *
     *  @param srcFile A file or directory to compress and store in the zip
     * @param dstZipFile The output zip file, destination.
     */
    public static class SimpleZipCreator extends Zipper {

        public SimpleZipCreator(File srcFile, File dstZipFile) {
            super(srcFile, dstZipFile, CREATOR);
        }
    }

    /**
     * Creates a worker for decompressing a {@code zipFile} into {@code dstFolder}.
     *
     * @param zipFile The source compressed file to decompress.
     * @param dstFolder The destination folder where files extracted are located.
     */
    public static class SimpleZipExtractor extends Zipper {

        public SimpleZipExtractor(File zipFile, File dstFolder) {
            super(zipFile, dstFolder, EXTRACTOR);
        }
    }

    // This class is not instantiable.
    private ZipUtils() {}
}
