/*
 * Shows one mask, found by the id in the intent, and offers recording, editing, animating,
 * accessorizing and deleting it. The edit and delete buttons appear only for the user's own masks,
 * while record, animate and accessorize start hidden and are revealed by the Runnable handed to
 * checkPurchased. The preview is drawn at once when the model is on the device; otherwise
 * GetMaskAttachmentTask downloads it and the preview is drawn when the task ends without an
 * exception. Accessorizing starts AccessorizeMaskActivity for a result under
 * ACCESSORIZE_REQUEST_CODE, using the first accessory category found.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Category;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.model.ModelEntity;
import it.tgs.facesmash.service.GetMaskAttachmentTask;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import it.tgs.library.util.ToastUtils;

/**
 * One mask: its preview and what can be done with it. Its model is downloaded when it is not on
 * the device yet.
 */
public class MaskDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String MASK_ID = "mask_id";
    private static final String IS_NEW = "is_new";
    /**
     * Request code passed with the accessorize launch below.
     */
    static final int ACCESSORIZE_REQUEST_CODE = 111;

    public static Intent newIntent(Context context, long id) {
        return newIntent(context, id, false);
    }

    /**
     * @param isNew the mask was just made, as an accessorized copy
     */
    public static Intent newIntent(Context context, long id, boolean isNew) {
        return new Intent(context, MaskDetailActivity.class).putExtra(MASK_ID, id).putExtra(IS_NEW, isNew);
    }

    private Mask mask;
    private Category accessoryCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mask_detail);
        setDisplayHomeAsUpEnabled(true);

        // A missing id extra reads as 0; when no mask is found the screen toasts and closes, and
        // the return keeps the rest of onCreate from touching a null mask.
        mask = BusinessFacade.getMask(this, getIntent().getLongExtra(MASK_ID, 0));
        if (mask == null) {
            ToastUtils.show(this, R.string.mask_not_found);
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title_view)).setText(mask.getDescription());
        if (getIntent().getBooleanExtra(IS_NEW, false)) ToastUtils.show(this, R.string.mask_created);

        boolean custom = mask.isMyMask();
        final boolean image = ModelEntity.Type.IMAGE.equals(mask.getType());
        findViewById(R.id.btn_edit).setVisibility(custom ? View.VISIBLE : View.GONE);
        // Editing the original needs both an own mask and an original image file that still exists
        // on disk.
        findViewById(R.id.btn_edit_original).setVisibility(custom && ContentFacade.getOriginalImage(this, mask.getId()).exists() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_delete).setVisibility(custom ? View.VISIBLE : View.GONE);
        Category[] accessoryCategories = BusinessFacade.getCategories(this, Category.Type.ACCESSORY);
        // Only the first accessory category is used; null when there is none, which keeps the
        // accessorize button hidden.
        accessoryCategory = accessoryCategories.length > 0 ? accessoryCategories[0] : null;
        // Listeners go on all six buttons, even those hidden below; a hidden view receives no
        // clicks, so visibility alone decides what can be tapped.
        for (int id : new int[]{R.id.btn_record, R.id.btn_edit, R.id.btn_edit_original, R.id.btn_delete, R.id.btn_animate, R.id.btn_accessorize}) {
            findViewById(id).setOnClickListener(this);
        }
        // Hidden until checkPurchased runs the Runnable; there, animate is shown only for image
        // masks, and accessorize only for image masks with an accessory category.
        findViewById(R.id.btn_record).setVisibility(View.GONE);
        findViewById(R.id.btn_animate).setVisibility(View.GONE);
        findViewById(R.id.btn_accessorize).setVisibility(View.GONE);
        checkPurchased(mask, new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.btn_record).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_animate).setVisibility(image ? View.VISIBLE : View.GONE);
                findViewById(R.id.btn_accessorize).setVisibility(image && accessoryCategory != null ? View.VISIBLE : View.GONE);
            }
        });

        if (ContentFacade.isModelAvailable(this, mask)) {
            showPreview();
        } else {
            downloadModel();
        }
    }

    private void showPreview() {
        ContentFacade.loadModelPreview(this, mask, (ImageView) findViewById(R.id.preview_view));
    }

    private void downloadModel() {
        new GetMaskAttachmentTask(this, mask) {
            @Override
            protected void onPostExecute(Throwable exception) {
                // super.onPostExecute runs first; a null exception means the download succeeded
                // and the preview can be loaded.
                super.onPostExecute(exception);
                if (exception == null) {
                    showPreview();
                } else if (exception instanceof InternetConnectionNotAvailable) {
                    DialogUtils.showInternetAlert(MaskDetailActivity.this);
                } else {
                    DialogUtils.showGenericError(MaskDetailActivity.this);
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_record:
                // The model is checked again because an earlier download may have failed; tapping
                // record then retries the download instead of opening the recorder.
                if (ContentFacade.isModelAvailable(this, mask)) startActivity(VideoRecorderActivity.newIntent(this, mask.getId()));
                else downloadModel();
                break;
            case R.id.btn_edit:
                // This screen closes after handing the model file to the editor, unlike animate,
                // which leaves it on the back stack.
                startActivity(CreateMaskController.newIntentFromEdit(this, ContentFacade.getModelFile(this, mask), mask));
                finish();
                break;
            case R.id.btn_edit_original:
                startActivity(CreateMaskController.newIntentFromEditOriginal(this, ContentFacade.getOriginalImage(this, mask.getId()), mask));
                finish();
                break;
            case R.id.btn_animate:
                startActivity(CreateMaskController.newIntentFromAnimate(this, mask));
                break;
            case R.id.btn_accessorize:
                // accessoryCategory is non-null here: the button becomes visible only in the
                // Runnable, and only when a category was found.
                startActivityForResult(AccessorizeMaskActivity.newIntent(this, mask.getId(), accessoryCategory.getId()), ACCESSORIZE_REQUEST_CODE);
                break;
            case R.id.btn_delete:
                // Deletion runs only from the positive button; the null negative listener just
                // dismisses the dialog and leaves the mask in place.
                new AlertDialog.Builder(this).setMessage(R.string.delete_mask_question)
                        .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BusinessFacade.deleteModel(MaskDetailActivity.this, mask.getId());
                                ToastUtils.show(MaskDetailActivity.this, R.string.mask_deleted);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                break;
        }
    }
}
