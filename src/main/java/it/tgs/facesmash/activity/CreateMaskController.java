/*
 * Drives the creation, editing and animation of masks from an activity that sets no layout of its
 * own. onCreate reads an action code from the launching intent and starts a picker or an editor
 * activity for a result. onActivityResult then inserts or updates the mask's database row, opens
 * the mask detail screen and finishes. The fields customMaskId, dstFolder, categoryId and the
 * Google source data are filled in one step and read in a later one, so they live on the instance
 * between the two callbacks. A canceled result from any child returns RESULT_CANCELED, and for
 * pick, create and animate requests it also empties the working folder.
 */
package it.tgs.facesmash.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.model.DatabaseHelper;
import it.tgs.facesmash.model.ModelEntity;
import it.tgs.facesmash.service.GetMaskAttachmentTask;
import it.tgs.facesmash.service.SetUploadService;
import it.tgs.facesmash.utils.AnalyticsUtils;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.FileUtils;
import it.tgs.facesmash.utils.IntentUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.graphics.Point2F;
import it.tgs.library.lang.MailReportExceptionHandler;
import it.tgs.library.model.DataAccessObject;
import it.tgs.library.service.RemoteService;
import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import it.tgs.library.util.BitmapUtils;
import it.tgs.library.util.Log;
import it.tgs.library.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class CreateMaskController extends Activity {

    /**
     * Request codes for the child activities, matched in onActivityResult. EDIT and EDIT_ORIGINAL
     * both use EDIT_MASK_REQUEST_CODE, so their results are handled the same way.
     */
    public static final int PICK_MASK_REQUEST_CODE = 100;
    public static final int CREATE_MASK_REQUEST_CODE = 101;
    public static final int EDIT_MASK_REQUEST_CODE = 102;
    public static final int ANIMATE_MASK_REQUEST_CODE = 103;
    /**
     * Action codes are stored under this extra and switched on in onCreate. A missing extra reads
     * as -1, which matches no case, so nothing is started.
     */
    private static final String EXTRA_ACTION = "ACTION";
    private static final int CREATE = 5000;
    private static final int EDIT = 5001;
    private static final int EDIT_ORIGINAL = 5002;
    private static final int ANIMATE = 5003;

    /**
     * Model folder for customMaskId, where the editor writes model.png. It stays null until a
     * branch sets it, and cleanDirectory allows for that.
     */
    private File dstFolder;
    /**
     * Set when a picked image came from Google search. It is read later, in the CREATE_MASK
     * result, to decide whether the upload service runs together with imageUrl and pageUrl.
     */
    private boolean isFromGoogle;
    private String imageUrl;
    private String pageUrl;
    /**
     * Set only by the CREATE action, with -1 when the extra is absent. getCustomModel copies it
     * into each inserted row.
     */
    private long categoryId;
    private String categoryName;
    /**
     * Id shared by the database row and the model folder. New masks get a random id, while edits
     * reuse the existing mask's id so the same row and folder are rewritten.
     */
    private long customMaskId;

    /**
     * Leaves out the "intent" extra, so onCreate falls back to the custom mask chooser.
     */
    public static Intent newIntentFromCreate(Context context, long categoryId, String categoryName) {
        return new Intent(context, CreateMaskController.class)
                .putExtra("category_id", categoryId)
                .putExtra("category_name", categoryName)
                .putExtra(EXTRA_ACTION, CREATE);
    }

    /**
     * The caller's picker intent is stored as a Parcelable and read back with getParcelableExtra
     * in onCreate.
     */
    public static Intent newIntentFromCreateWithIntent(Context context, long categoryId, String categoryName, Intent intent) {
        return new Intent(context, CreateMaskController.class)
                .putExtra("category_id", categoryId)
                .putExtra("category_name", categoryName)
                .putExtra("intent", intent)
                .putExtra(EXTRA_ACTION, CREATE);
    }

    /**
     * Mask and source file are passed as Serializable extras, and onCreate reads them with
     * getSerializableExtra.
     */
    public static Intent newIntentFromEdit(Context context, File srcImage, Mask mask) {
        return new Intent(context, CreateMaskController.class)
                .putExtra("src_image", srcImage)
                .putExtra("mask", mask)
                .putExtra("is_animated", mask.getType() == ModelEntity.Type.ANIMATED)
                .putExtra(EXTRA_ACTION, EDIT);
    }

    public static Intent newIntentFromEditOriginal(Context context, File srcImage, Mask mask) {
        return new Intent(context, CreateMaskController.class)
                .putExtra("mask", mask)
                .putExtra("src_image", srcImage)
                .putExtra(EXTRA_ACTION, EDIT_ORIGINAL);
    }

    /**
     * Carries no source file, because onCreate builds one from the standard mask's own model file.
     */
    public static Intent newIntentFromAnimate(Context context, Mask mask) {
        return new Intent(context, CreateMaskController.class)
                .putExtra("mask", mask)
                .putExtra("is_animated", mask.getType() == ModelEntity.Type.ANIMATED)
                .putExtra(EXTRA_ACTION, ANIMATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to -1 so that a missing action falls through the switch.
        int action = getIntent().getIntExtra(EXTRA_ACTION, -1);
        Log.d("CreateMaskController.onCreate", "action = " + action);

        switch (action) {
            case CREATE:
                categoryId = this.getIntent().getLongExtra("category_id", -1);
                Log.d("CreateMaskController.onCreate", "categoryId = " + categoryId);
                categoryName = getIntent().getStringExtra("category_name");
                Log.d("CreateMaskController.onCreate", "categoryName = " + categoryName);
                Intent intent = getIntent().getParcelableExtra("intent");

                //Se l'intent non è impostato uso il chooser delle maschere personalizzate
                if (intent == null) {
                    intent = IntentUtils.getCustomMaskChooser(getActivity());
                }
                // The picked content arrives in onActivityResult under PICK_MASK_REQUEST_CODE.
                startActivityForResult(intent, CreateMaskController.PICK_MASK_REQUEST_CODE);
                break;


            case EDIT:
                final File imageFile = (File) getIntent().getSerializableExtra("src_image");
                Log.d("CreateMaskController.onCreate", "imageFile = " + imageFile);
                final Mask mask = (Mask) getIntent().getSerializableExtra("mask");
                Log.d("CreateMaskController.onCreate", "mask = " + mask);
                // Reusing the mask's id means the EDIT_MASK result updates the existing row
                // instead of inserting a new one.
                customMaskId = mask.getId();
                dstFolder = ContentFacade.getModelFolder(this, customMaskId);
                AnalyticsUtils.sendCrop(this, AnalyticsUtils.CropEvent.START, AnalyticsUtils.CropAction.EDIT);
                startEditCustomMaskActivity(mask, imageFile, dstFolder, CreateMaskController.EDIT_MASK_REQUEST_CODE);
                break;


            case EDIT_ORIGINAL:
                final File originalImageFile = (File) getIntent().getSerializableExtra("src_image");
                Log.d("CreateMaskController.onCreate", "imageFile = " + originalImageFile);
                final Mask editedMask = (Mask) getIntent().getSerializableExtra("mask");
                customMaskId = editedMask.getId();
                Log.d("CreateMaskController.onCreate", "customMaskId = " + customMaskId);
                dstFolder = ContentFacade.getModelFolder(this, customMaskId);
                AnalyticsUtils.sendCrop(this, AnalyticsUtils.CropEvent.START, AnalyticsUtils.CropAction.EDIT);
                // Same editor and request code as EDIT; only the factory that builds the intent
                // differs.
                startEditOriginalMaskActivity(editedMask, originalImageFile, dstFolder, CreateMaskController.EDIT_MASK_REQUEST_CODE);
                break;


            case ANIMATE:
                // A fresh id makes the animated copy a new custom mask, separate from the standard
                // mask it comes from.
                customMaskId = ModelEntity.generateRandomId();
                Log.d("CreateMaskController.onCreate", "customMaskId = " + customMaskId);

                final Mask standardMask = (Mask) getIntent().getSerializableExtra("mask");
                Log.d("CreateMaskController.onCreate", "mask = " + standardMask);

                // Only image-type standard masks are copied. Any other type finishes without
                // calling setResult, which Android reports to the caller as RESULT_CANCELED.
                if (ModelEntity.Type.IMAGE.equals(standardMask.getType())) {
                    dstFolder = ContentFacade.getModelFolder(this, customMaskId);
                    final File srcFile = ContentFacade.getModelFile(this, standardMask);
                    // original.png keeps an untouched copy of the source, and model.png is where
                    // the editor writes its output.
                    final File originalFile = new File(dstFolder, "original.png");
                    final File dstFile = new File(dstFolder, "model.png");

                    // If the standard mask's model file is already on disk it is copied right
                    // away; otherwise GetMaskAttachmentTask runs first and the copy happens in its
                    // callback.
                    if (srcFile.exists()) {
                        FileUtils.copy(srcFile, originalFile);
                        startActivityForResult(EditStandardMaskActivity.newIntent(getActivity(), standardMask, originalFile, dstFile), CreateMaskController.ANIMATE_MASK_REQUEST_CODE);
                    } else {
                        // onPostExecute runs once the task ends; a null exception means success,
                        // and then srcFile is copied and the editor started exactly as in the
                        // direct branch.
                        new GetMaskAttachmentTask(this, standardMask) {
                            @Override
                            protected void onPostExecute(Throwable exception) {
                                super.onPostExecute(exception);
                                if (exception == null) {
                                    FileUtils.copy(srcFile, originalFile);
                                    CreateMaskController.this.startActivityForResult(EditStandardMaskActivity.newIntent(CreateMaskController.this.getActivity(), standardMask, originalFile, dstFile), CreateMaskController.ANIMATE_MASK_REQUEST_CODE);
                                } else {
                                    // On failure no editor is started; the dialog shown depends on
                                    // whether the cause was a missing connection or another error.
                                    if (exception instanceof InternetConnectionNotAvailable) {
                                        DialogUtils.showInternetAlert(CreateMaskController.this);
                                    } else {
                                        DialogUtils.showGenericError(CreateMaskController.this);
                                    }
                                }

                            }
                        }.execute();
                    }
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (CreateMaskController.PICK_MASK_REQUEST_CODE == requestCode) {
            if (RESULT_OK == resultCode) {
                // Stays null on both paths, so the editor opens with no preset points.
                Point2F[] points = null;
                final Uri contentUri = data.getData();

                Log.d("CreateMaskController", "onActivityResult.data: " + data);
                Log.d("CreateMaskController", "onActivityResult.data.getData(): " + contentUri);
                // A RESULT_OK result can still carry no data URI. It is reported as a warning, the
                // user is told by a toast, and the activity finishes.
                if (contentUri == null) {
                    MailReportExceptionHandler.sendWarning(this, "PICK_MASK_REQUEST_CODE", "contentUri is null");
                    ToastUtils.show(this, getString(R.string.image_not_available));
                    finish();

                } else {
                    // Each successful pick gets a new id and folder, and the original image is
                    // stored in that folder.
                    customMaskId = ModelEntity.generateRandomId();
                    Log.d("CreateMaskController.onActivityResult", "customMaskId = " + customMaskId);
                    dstFolder = ContentFacade.getModelFolder(this, customMaskId);
                    final File originalFile = ContentFacade.getOriginalImage(this, customMaskId);

                    // For Google results the URI is a remote image. Its image and page URLs are
                    // kept for the upload made after the mask is saved.
                    isFromGoogle = GoogleSearchActivity.isFromGoogle(data);

                    if (isFromGoogle) {
                        imageUrl = GoogleSearchActivity.getImageUrl(data);
                        pageUrl = GoogleSearchActivity.getPageUrl(data);
                        // Downloads asynchronously. On success the bitmap is saved as PNG to
                        // originalFile and the editor is opened on that file; on error a toast is
                        // shown and the activity finishes.
                        BitmapUtils.loadFromUrlAsync(contentUri, new BitmapUtils.ResponseListener() {
                            @Override
                            public void onResponse(final Bitmap image) {
                                BitmapUtils.savePNG(originalFile, image);
                                AnalyticsUtils.sendCrop(getActivity(), AnalyticsUtils.CropEvent.START, AnalyticsUtils.CropAction.GOOGLE);
                                startCreateCustomMaskActivity(originalFile, dstFolder, points, CreateMaskController.CREATE_MASK_REQUEST_CODE);
                            }

                            @Override
                            public void onErrorResponse() {
                                ToastUtils.show(getActivity(), R.string.error_image_response);
                                finish();
                            }
                        });
                    } else {
                        //Copio il file dal percorso della galleria
                        final String path = getPathFromUri(contentUri);
                        Log.d("CreateMaskController.onActivityResult", "RESULT_OK.path: " + path);

                        // getPathFromUri returns null when the resolver gives no DATA row or
                        // column for the URI.
                        if (path != null) {
                            final File galleryFile = new File(path);
                            FileUtils.copy(galleryFile, originalFile);
                            AnalyticsUtils.sendCrop(this, AnalyticsUtils.CropEvent.START, AnalyticsUtils.CropAction.PHOTO);
                            // The editor reads the gallery file itself, while the copy in
                            // originalFile stays in the mask folder.
                            startCreateCustomMaskActivity(galleryFile, dstFolder, points, CreateMaskController.CREATE_MASK_REQUEST_CODE);
                        } else {
                            ToastUtils.show(getActivity(), R.string.error_image_response);
                            finish();
                        }
                    }
                }
            }

            // On a canceled pick, dstFolder has not been set by this flow, so cleanDirectory
            // normally just logs. The generic check at the end of the method then returns
            // RESULT_CANCELED.
            if (resultCode == RESULT_CANCELED) {
                cleanDirectory(dstFolder);
            }
        }

        // Inserts a new row using the random id, the category from the CREATE extras, and the name
        // and animated flag returned by the editor.
        if (CreateMaskController.CREATE_MASK_REQUEST_CODE == requestCode) {
            if (RESULT_OK == resultCode) {
                final boolean animated = EditCustomMaskActivity.isAnimated(data);
                final DataAccessObject<ModelEntity> db = DatabaseHelper.instance(CreateMaskController.this).getDAO(ModelEntity.class);
                db.insert(getCustomModel(animated, EditCustomMaskActivity.getMaskName(data)));
                // Only Google-sourced images are reported through the upload service.
                if (isFromGoogle) {
                    AnalyticsUtils.sendCrop(this, AnalyticsUtils.CropEvent.COMPLETE, AnalyticsUtils.CropAction.GOOGLE);
                    startUploadMaskService(categoryId, categoryName, imageUrl, pageUrl);
                } else {
                    AnalyticsUtils.sendCrop(this, AnalyticsUtils.CropEvent.COMPLETE, AnalyticsUtils.CropAction.PHOTO);
                }

                setResultOk(data);
            }

            if (resultCode == RESULT_CANCELED) {
                cleanDirectory(dstFolder);
            }
        }

        if (CreateMaskController.EDIT_MASK_REQUEST_CODE == requestCode) {
            if (RESULT_OK == resultCode) {
                final boolean animated = EditCustomMaskActivity.isAnimated(data);


                // The folder's model.zip is removed before the row is updated. An IOException is
                // only logged, and the update still goes ahead.
                try {
                    // Cancello il file model.zip della maschera modificata
                    FileUtils.forceDelete(new File(dstFolder, "model.zip"));
                } catch (IOException e) {
                    Log.w("CreateMaskController", "forceDelete.IOException: " + e, e);
                }

                final DataAccessObject<ModelEntity> db = DatabaseHelper.instance(this).getDAO(ModelEntity.class);
                // Loads the row by the id that onCreate took from the edited mask, then overwrites
                // its name and type with the editor's result.
                ModelEntity model = db.getById(customMaskId);
                model.setModelName(EditCustomMaskActivity.getMaskName(data));
                model.setType(animated ? ModelEntity.Type.ANIMATED : ModelEntity.Type.IMAGE);
                db.update(model);
                AnalyticsUtils.sendCrop(this, AnalyticsUtils.CropEvent.COMPLETE, AnalyticsUtils.CropAction.EDIT);
                setResultOk(data);
            }
        }

        // Like CREATE_MASK, but with no category extras and no upload step.
        if (CreateMaskController.ANIMATE_MASK_REQUEST_CODE == requestCode) {
            if (RESULT_OK == resultCode) {
                final boolean animated = EditStandardMaskActivity.isAnimated(data);
                final DataAccessObject<ModelEntity> db = DatabaseHelper.instance(CreateMaskController.this).getDAO(ModelEntity.class);
                db.insert(getCustomModel(animated, EditStandardMaskActivity.getMaskName(data)));
                setResultOk(data);
            }

            if (resultCode == RESULT_CANCELED) {
                Log.d("it.tgs.facesmash.activity.CreateMaskController", "onActivityResult: " + dstFolder);
                cleanDirectory(dstFolder);
            }
        }

        // Applies to every request code, so any canceled child makes this activity return
        // RESULT_CANCELED with the child's data and finish.
        if (resultCode == RESULT_CANCELED) {
            setResultCanceled(data);
        }
    }

    /**
     * All three helpers point the editor at model.png inside the given folder. This one passes no
     * mask, so the editor starts from an image alone.
     */
    private void startCreateCustomMaskActivity(File srcFile, File dstFolder, @Nullable Point2F[] points, int requestCode) {
        final File dstFile = new File(dstFolder, "model.png");
        startActivityForResult(EditCustomMaskActivity.newIntent(this, srcFile, dstFile, points), requestCode);
    }

    /**
     * Same body as startEditCustomMaskActivity: it builds the EditCustomMaskActivity intent with
     * the existing mask.
     */
    private void startEditOriginalMaskActivity(Mask mask, File srcFile, File dstFolder, int requestCode) {
        final File dstFile = new File(dstFolder, "model.png");
        startActivityForResult(EditCustomMaskActivity.newIntent(this, mask, srcFile, dstFile), requestCode);
    }

    private void startEditCustomMaskActivity(Mask mask, File srcFile, File dstFolder, int requestCode) {
        final File dstFile = new File(dstFolder, "model.png");
        startActivityForResult(EditCustomMaskActivity.newIntent(this, mask, srcFile, dstFile), requestCode);
    }


    /**
     * In debug mode it logs the folder's files. It then opens the detail screen for customMaskId
     * and returns the child's data with RESULT_OK before finishing.
     */
    private void setResultOk(Intent data) {
        if (FaceSmashApp.isDebugMode()) {
            final File modelFolder = ContentFacade.getModelFolder(this, customMaskId);
            Log.d("GetModelAttachmentTask", "ModelFolder Files: " + Arrays.toString(modelFolder.listFiles()));
        }

        startActivity(MaskDetailActivity.newIntent(this, customMaskId));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void setResultCanceled(Intent data) {
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    /**
     * An IOException while emptying the folder is only logged, and a null folder is logged as an
     * error, so neither case stops the result handling.
     */
    private void cleanDirectory(File dir) {
        if (dir != null) {
            try {
                FileUtils.cleanDirectory(dir);
            } catch (IOException e) {
                Log.d("it.tgs.facesmash.activity.CreateMaskController", "onActivityResult: ");
            }
        } else {
            Log.e("it.tgs.facesmash.activity.CreateMaskController", "dir is null");
        }
    }

    /**
     * Builds an unsaved entity from the instance's customMaskId and categoryId plus the editor's
     * name and animated flag, which maps to ANIMATED or IMAGE.
     */
    private ModelEntity getCustomModel(boolean animated, String maskName) {
        final ModelEntity model = new ModelEntity();
        model.set_id(customMaskId);
        model.setModelName(maskName);
        model.setIdCategory(categoryId);
        model.setType(animated ? ModelEntity.Type.ANIMATED : ModelEntity.Type.IMAGE);

        return model;
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. It returns null
     * for a null cursor, for an empty cursor, or when getColumnIndexOrThrow throws
     * IllegalArgumentException because the column is missing. The finally block closes the cursor
     * on every path.
     */
    private String getPathFromUri(Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }

            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(columnIndex);
        } catch (IllegalArgumentException e) {
            Log.e(".CreateMaskController.getPath", "IllegalArgumentException: " + e, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sends the user's id and name along with the category and the Google image and page URLs. The
     * listener only logs each outcome, so success or failure does not change the flow that called
     * it.
     */
    private void startUploadMaskService(long categoryId, String categoryName, String imageUrl, String pageUrl) {

        final RemoteService service = new SetUploadService(this, UserManager.getInstance(this).getUserId(), UserManager.getInstance(this).getUserName(), categoryId, categoryName, imageUrl, pageUrl).setListener(new RemoteService.Listener<Void>() {
            @Override
            public void onSuccess(String controller, String serviceName, RemoteService.Response<Void> response) {
                Log.d("CreateMaskController.SetUploadService", "onSuccess: " + response);
            }

            @Override
            public void onFail(String controller, String serviceName, RemoteService.Response<Void> response) {
                Log.d("CreateMaskController.SetUploadService", "onFail: " + response);
            }

            @Override
            public void onError(String controller, String serviceName, Throwable cause) {
                Log.d("CreateMaskController.SetUploadService", "onError: " + cause);
            }
        });
        service.start();
    }

    /**
     * Gives anonymous listeners and tasks a way to reach this activity, since inside them "this"
     * is the anonymous object.
     */
    protected Activity getActivity() {
        return this;
    }
}
