/*
 * Maps each piece of content the app keeps on disk to a fixed path: effects, per-model folders,
 * temporary files and recorded videos. The internal folders sit under the app's private files
 * directory and are created on first request. The result is cached in the Folder enum, so later
 * calls skip the disk check. Model folders, the map folder and the public video folder are instead
 * checked and created on every call by createIfNecessary. Many getters only build a File, so
 * callers still decide whether it exists. Preview loading picks between a local file, a path held
 * by the mask and a remote download.
 */
package it.tgs.facesmash.facades;

import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Effect;
import it.tgs.facesmash.bean.GeometryValues;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.model.ModelEntity;
import it.tgs.facesmash.utils.CropCircleTransformation;
import it.tgs.facesmash.utils.FileUtils;
import it.tgs.facesmash.utils.GlideUtils;
import it.tgs.library.lang.MailReportExceptionHandler;
import it.tgs.library.util.BitmapUtils;
import it.tgs.library.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Capire dove vengono salvati file utilizzati dall'app (immagini, modelli, effetti ecc).
 */
public class ContentFacade {

    /**
     * Each constant names one top-level folder under the private files directory. Because enum
     * constants are singletons, root acts as a process-wide cache shared by every caller.
     */
    private static enum Folder {
        EFFECTS, GALLERY, MODELS, TEMP;

        /**
         * Null until createFolder succeeds. It goes back to null after a failed creation, or for
         * TEMP after clearTempFiles, and the next call then builds and checks the folder again.
         */
        private File root;
    }

    /**
     * The pattern gives year, month and day, an underscore, then hours, minutes and seconds, so
     * timestamped names sort in time order.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Builds the path only, without creating it. The folder name is the lowercased constant, so
     * EFFECTS becomes "effects" under getFilesDir().
     */
    private static File newFile(Context context, Folder folder) {
        return new File(context.getFilesDir(), folder.name().toLowerCase());
    }

    /**
     * Returns the cached root when present; otherwise it creates the folder if absent and caches
     * it. On failure the cache is cleared before throwing, so a later call retries instead of
     * handing back a directory that does not exist.
     */
    private static File createFolder(Context context, Folder folder) {
        if (folder.root == null) {
            folder.root = newFile(context, folder);
            if (!folder.root.exists() && !folder.root.mkdirs()) {
                String path = folder.root.getAbsolutePath();
                folder.root = null;
                throw new RuntimeException("Impossibile creare il folder " + path);
            }
        }
        return folder.root;
    }

    /**
     * clearTempFiles deletes this folder wholesale and drops the cache, so the next call here
     * creates it again.
     */
    public static File getTempDir(Context context) {
        return createFolder(context, Folder.TEMP);
    }

    /**
     * Lives inside the temp folder, so clearTempFiles removes it too. It is re-checked on each
     * call, which lets it come back after that deletion.
     */
    public static File getMapDir(Context context) {
        File mapFolder = new File(getTempDir(context), "map");
        return createIfNecessary(mapFolder);
    }

    /**
     * The system cache directory, not one of the Folder roots, so nothing here caches or creates
     * it.
     */
    public static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    public static File getEffectsDir(Context context) {
        return createFolder(context, Folder.EFFECTS);
    }

    public static File getModelsDir(Context context) {
        return createFolder(context, Folder.MODELS);
    }

    /**
     * One folder per model, named by its id; for example, modelId 42 gives models/42. Asking for
     * the folder creates it, so every model path getter below creates it as well.
     */
    public static File getModelFolder(Context context, long modelId) {
        File modelFile = new File(getModelsDir(context), String.valueOf(modelId));
        return createIfNecessary(modelFile);
    }

    public static File getEffectFile(Context context, Effect effect) {
        return getEffectFile(context, effect.getId(), effect.getType());
    }

    /**
     * Only audio effects have a file, stored as <id>.m4a. Every other type returns null, which
     * isEffectAvailable treats as not available.
     */
    public static File getEffectFile(Context context, long effectId, Effect.Type type) {
        return (type == Effect.Type.AUDIO)
                ? new File(getEffectsDir(context), effectId + ".m4a") : null;
    }

    /**
     * Path only: unlike the other folders, this one is neither created nor cached.
     */
    public static File getOldGalleryDir(Context context) {
        return newFile(context, Folder.GALLERY);
    }

    /**
     * The name comes from the current time: video_, then the formatted timestamp, then .mp4,
     * inside the public movies folder.
     */
    public static File newVideoFile() {
        return new File(getVideoDir(), "video_" + simpleDateFormat.format(new Date()) + ".mp4");
    }

    /**
     * A subfolder of the shared Movies directory on external storage rather than app-private
     * storage. Throws a RuntimeException if it can neither be found nor created.
     */
    public static File getVideoDir() {
        File movieFolder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "FaceSmash");
        return createIfNecessary(movieFolder);
    }

    boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Keeps only .mp4 files, matched case-insensitively; the result is null if the folder cannot
     * be listed.
     */
    public static File[] getVideoFiles() {
        File[] files = getVideoDir().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".mp4");
            }
        });
        // ordina dal più recente al meno recente
        if (files != null) {
            // Sorts newest first by last-modified time. Equal times compare as 0, so the stable
            // sort keeps their listing order.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(final File object1, final File object2) {
                    return object1.lastModified() > object2.lastModified() ? -1 :
                            (object1.lastModified() < object2.lastModified() ? 1 : 0);
                }
            });
        }
        return files;
    }

    /**
     * The name is built from the id, so videoId 42 maps to video_42.mp4, unlike the timestamp
     * names from newVideoFile.
     */
    public static File getVideoFile(long videoId) {
        return new File(getVideoDir(), "video_" + String.valueOf(videoId) + ".mp4");
    }

    public static boolean isVideoAvailable(long videoId) {
        return getVideoFile(videoId).exists();
    }

    public static File tempVideoFile(Context context) {
        return new File(ContentFacade.getTempDir(context), "temp_video.mp4");
    }

    public static File tempAudioFile(Context context) {
        return new File(ContentFacade.getTempDir(context), "temp_audio.m4a");
    }

    /**
     * Delegates with the mask id, so a mask and the model with the same id share one folder.
     */
    public static GeometryValues getGeometryValues(Context context, Mask mask) {
        return getGeometryValues(context, mask.getId());
    }

    /**
     * Returns null when geometry.json is missing, but the lookup still creates the model folder.
     */
    public static GeometryValues getGeometryValues(Context context, long modelId) {
        File file = new File(getModelFolder(context, modelId), "geometry.json");
        return file.exists() ? GeometryValues.parse(file) : null;
    }

    public static File getModelFile(Context context, Mask mask) {
        return getModelFile(context, mask.getId(), mask.getType());
    }

    /**
     * IMAGE, MODEL_3D and ANIMATED all resolve to model.png, and MOVIE resolves to model.3g2. Any
     * other type throws a RuntimeException, so this never returns null.
     */
    public static File getModelFile(Context context, Long modelId, ModelEntity.Type type) {
        File modelFolder = getModelFolder(context, modelId);
        File file;
        switch (type) {
            case IMAGE:
                file = new File(modelFolder, "model.png");
                break;
            case MOVIE:
                file = new File(modelFolder, "model.3g2");
                break;
            case MODEL_3D:
                file = new File(modelFolder, "model.png");
                break;
            case ANIMATED:
                file = new File(modelFolder, "model.png");
                break;
            default:
                throw new RuntimeException("Type non supportato: " + type);
        }
        return file;
    }

    /**
     * Checks the same model.zip path that getOldModelZip returns.
     */
    public static boolean isOldModelZipAvailable(Context context, long modelId) {
        return new File(getModelFolder(context, modelId), "model.zip").exists();
    }

    public static File getOldModelZip(Context context, long modelId) {
        return new File(getModelFolder(context, modelId), "model.zip");
    }

    /**
     * Unlike getModelFile, 3D and animated models map to model.zip here, and an unmatched type
     * returns null instead of throwing.
     */
    @Deprecated
    public static File _getModelFile(Context context, Long modelId, ModelEntity.Type type) {
        File modelFolder = getModelFolder(context, modelId);
        File file = null;
        switch (type) {
            case IMAGE:
                file = new File(modelFolder, "model.png");
                break;
            case MOVIE:
                file = new File(modelFolder, "model.3g2");
                break;
            case MODEL_3D:
                file = new File(modelFolder, "model.zip");
                break;
            case ANIMATED:
                file = new File(modelFolder, "model.zip");
                break;
        }
        return file;
    }

    public static File getOriginalImage(Context context, Long modelId) {
        return new File(getModelFolder(context, modelId), "original.png");
    }

    /**
     * Deletes only the direct children before removing the folder. File.delete fails on a
     * non-empty directory, so any subfolder makes the final delete return false.
     */
    public static boolean deleteModelFolder(Context context, Long modelId) {
        File modelDir = getModelFolder(context, modelId);
        for (File file : modelDir.listFiles()) {
            file.delete();
        }
        return modelDir.delete();
    }

    public static void clearTempFiles(Context context) {
        // A failure is reported and logged but never thrown to the caller. The cached path is
        // dropped either way, so the next getTempDir creates the folder again.
        try {
            FileUtils.forceDelete(getTempDir(context));
        } catch (IOException e) {
            String error = "IOException: " + e;
            MailReportExceptionHandler.sendWarning(context, "ContentFacade.clearTempFiles", error);
            Log.e("ContentFacade.clearTempFiles", error);
        }
        Folder.TEMP.root = null;
    }

    /**
     * Uses the fixed name preview.png inside whichever folder is passed.
     */
    public static File getPreviewFile(File folder) {
        return new File(folder, "preview.png");
    }

    public static File getPreviewFile(Context context, Long modelId) {
        return getPreviewFile(getModelFolder(context, modelId));
    }

    /**
     * Tries three sources in order. First a preview.png already saved in the model folder, then,
     * for negative ids, the mask's preview URL passed as a path to the file loader, and otherwise
     * the loader in GlideUtils.
     */
    public static void loadModelPreview(Context context, Mask mask, ImageView imageView) {
        File previewFile = getPreviewFile(context, mask.getId());
        if (previewFile.exists()) {
            BitmapUtils.loadFromFileAsync(previewFile.getPath(), imageView);
        } else if (mask.getId() < 0) {
            BitmapUtils.loadFromFileAsync(mask.getPreviewURL(), imageView);
        } else {
            GlideUtils.loadModelPreview(context, mask, imageView);
        }
    }

    /**
     * Same source order as loadModelPreview, with true passed to the file loader. The Glide branch
     * crops the image to a circle and shows the profile logo both while loading and on error.
     */
    public static void loadCircleModelPreview(Context context, Mask mask, ImageView imageView) {
        File previewFile = getPreviewFile(context, mask.getId());
        if (previewFile.exists()) {
            BitmapUtils.loadFromFileAsync(previewFile.getPath(), imageView, true);
        } else if (mask.getId() < 0) {
            BitmapUtils.loadFromFileAsync(mask.getPreviewURL(), imageView, true);
        } else {
            Glide.with(context).load(mask.getPreviewURL())
                    .bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                    .crossFade()
                    .placeholder(R.drawable.ic_logo_img_profile)
                    .error(R.drawable.ic_logo_img_profile)
                    .into(imageView);
        }
    }

    /**
     * False for non-audio effects because their file is null, and false for audio effects until
     * the .m4a has been saved.
     */
    public static boolean isEffectAvailable(Context context, Effect effect) {
        File effectFile = getEffectFile(context, effect);
        return effectFile != null && effectFile.exists();
    }

    /**
     * Looks up the file by mask id and type. An unsupported type throws from getModelFile rather
     * than yielding false.
     */
    public static boolean isModelAvailable(Context context, Mask mask) {
        File modelFile = getModelFile(context, mask.getId(), mask.getType());
        Log.d("ContentFacade", "isModelAvailable modelFile: " + modelFile);
        boolean result = false;
        if (modelFile != null) {
            Log.d("ContentFacade", "isModelAvailable modelFile: " + modelFile.exists());
            result = modelFile.exists();
        }
        return result;
    }

    public static boolean isModelFolderAvailable(Context context, long modelId) {
        return getModelFolder(context, modelId).exists();
    }

    /**
     * Uses a fixed path in the cache directory. Any earlier picture there is deleted first, so the
     * caller starts from an absent file.
     */
    public static File getTempPictureFile(Context context) {
        File tempFile = new File(getCacheDir(context), "picture.jpg");
        if (tempFile.exists()) {
            tempFile.delete();
        }
        return tempFile;
    }

    /**
     * Creates the whole missing path with mkdirs and throws a RuntimeException when that fails.
     * Unlike createFolder it caches nothing, so it checks the disk on every call.
     */
    private static File createIfNecessary(File file) {
        if (!file.exists() && !file.mkdirs()) {
            throw new RuntimeException("Impossibile creare il folder " + file.getAbsolutePath());
        }
        return file;
    }

}
