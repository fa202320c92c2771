/*
 * Loads the mask's model image, shows it under an AccessoryView and lists the accessories of one
 * category in a horizontal strip. Tapping an accessory adds its image as a sticker, downloading
 * the model attachment first when the image file is absent. The strip and the save and remove
 * buttons stay hidden until checkPurchased runs its callback. Saving flattens the mask and its
 * stickers into a 512 x 512 texture and writes it, with a copy of the geometry, into a new model
 * folder. It then inserts the mask and returns the new id to the caller.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Accessory;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.view.AccessoryView;
import it.tgs.facesmash.layout.widget.recyclerview.OnRecyclerViewItemClick;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerViewAdapter;
import it.tgs.facesmash.model.ModelEntity;
import it.tgs.facesmash.service.GetModelAttachmentTask;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.FileUtils;
import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import it.tgs.library.util.BitmapUtils;
import it.tgs.library.util.ToastUtils;

/**
 * Puts stickers from an accessory category on a mask: they are added, moved, scaled and rotated,
 * then saved as a new custom mask, whose id goes back as "OUT_MASK_ID".
 */
public class AccessorizeMaskActivity extends BaseActivity implements View.OnClickListener, OnRecyclerViewItemClick<Accessory> {

    /**
     * Result extra holding the id that BusinessFacade.insertMask returned.
     */
    public static final String OUT_MASK_ID = "OUT_MASK_ID";
    private static final String MASK_ID = "mask_id";
    private static final String ACCESSORY_CATEGORY_ID = "accessory_category_id";
    /**
     * Side in pixels of the square texture and of the preview written on save.
     */
    private static final int TEXTURE_SIZE = 512;

    public static Intent newIntent(Context context, long maskId, long accessoryCatId) {
        return new Intent(context, AccessorizeMaskActivity.class).putExtra(MASK_ID, maskId).putExtra(ACCESSORY_CATEGORY_ID, accessoryCatId);
    }

    private Mask mask;
    private Bitmap maskBitmap;
    private AccessoryView accessoryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessorize);
        setDisplayHomeAsUpEnabled(true);

        // A missing MASK_ID extra reads as 0.
        mask = BusinessFacade.getMask(this, getIntent().getLongExtra(MASK_ID, 0));
        File modelFile = mask == null ? null : ContentFacade.getModelFile(this, mask);
        maskBitmap = modelFile == null ? null : BitmapFactory.decodeFile(modelFile.getPath());
        // One check covers a null mask, a missing model file and an undecodable image. The return
        // stops onCreate before the views that draw or save maskBitmap are wired.
        if (maskBitmap == null) {
            ToastUtils.show(this, R.string.mask_not_found);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.mask_view)).setImageBitmap(maskBitmap);
        accessoryView = (AccessoryView) findViewById(R.id.accessory_view);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_remove).setOnClickListener(this);

        Accessory[] accessories = BusinessFacade.getAccessoriesByCategory(this, getIntent().getLongExtra(ACCESSORY_CATEGORY_ID, 0));
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        AccessoryAdapter adapter = new AccessoryAdapter(this, accessories);
        adapter.setOnItemClickListener(this);
        list.setAdapter(adapter);

        // These views start hidden and appear only in the checkPurchased callback. If the callback
        // never runs, the user can look at the mask but cannot add, remove or save stickers.
        final View[] actions = {list, findViewById(R.id.btn_save), findViewById(R.id.btn_remove)};
        for (View action : actions) action.setVisibility(View.GONE);
        checkPurchased(mask, new Runnable() {
            @Override
            public void run() {
                for (View action : actions) action.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the accessory as a sticker, downloading it first when it is not on the device.
     */
    @Override
    public void onItemClick(View view, final Accessory accessory) {
        // After the ZIP download this same IMAGE file is decoded, so the download has to leave the
        // image at this path. If it does not, addSticker finds no file and adds nothing.
        final File file = ContentFacade.getModelFile(this, accessory.getId(), ModelEntity.Type.IMAGE);
        if (file.exists()) {
            addSticker(file);
        } else {
            new GetModelAttachmentTask(this, accessory.getId(), GetModelAttachmentTask.AttachmentType.ZIP) {
                @Override
                protected void onPostExecute(Throwable result) {
                    super.onPostExecute(result);
                    // A null result means the download succeeded. A missing connection gets its
                    // own alert, and any other throwable gets the generic error.
                    if (result == null) addSticker(file);
                    else if (result instanceof InternetConnectionNotAvailable) DialogUtils.showInternetAlert(AccessorizeMaskActivity.this);
                    else DialogUtils.showGenericError(AccessorizeMaskActivity.this);
                }
            }.execute();
        }
    }

    private void addSticker(File file) {
        Bitmap sticker = BitmapFactory.decodeFile(file.getPath());
        // A file that does not decode is dropped without a message.
        if (sticker != null) {
            accessoryView.addBitmap(sticker);
            accessoryView.invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_remove) {
            // Acts only on the active item; with none active, nothing is removed.
            if (accessoryView.getActiveItem() != null) accessoryView.removeItem(accessoryView.getActiveItem());
            accessoryView.invalidate();
        } else if (v.getId() == R.id.btn_save) {
            save();
        }
    }

    /**
     * The mask and its stickers, as the screen shows them, become the texture of a new custom
     * mask.
     */
    private void save() {
        int width = accessoryView.getWidth();
        int height = accessoryView.getHeight();
        // Math.max keeps createBitmap from throwing when the view has not been laid out yet and
        // reports 0 for width or height.
        Bitmap screen = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // The mask is stretched to the view's full size, whatever its aspect ratio, so the
        // stickers, drawn next in view coordinates, land where the user placed them on it.
        canvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()), new Rect(0, 0, width, height), null);
        accessoryView.draw(canvas);
        // A non-square view is squashed: a 1080 x 1400 view becomes 512 x 512, scaling x by about
        // 0.47 and y by about 0.37.
        Bitmap texture = Bitmap.createScaledBitmap(screen, TEXTURE_SIZE, TEXTURE_SIZE, true);

        Mask newMask = new Mask();
        // A fresh random id gives the copy its own model folder, so the source mask's files are
        // not overwritten.
        newMask.setId(ModelEntity.generateRandomId());
        newMask.setDescription(mask.getDescription());
        newMask.setType(mask.isAnimated() ? ModelEntity.Type.ANIMATED : ModelEntity.Type.IMAGE);
        newMask.setIdCategory(0);
        File folder = ContentFacade.getModelFolder(this, newMask.getId());
        File geometry = new File(ContentFacade.getModelFolder(this, mask.getId()), "geometry.json");
        // Geometry is copied only when the source mask has it; the texture always replaces the
        // source image.
        if (geometry.exists()) FileUtils.copy(geometry, new File(folder, geometry.getName()));
        BitmapUtils.savePNG(new File(folder, "model.png"), texture);
        // The same texture also serves as the new mask's preview.
        BitmapUtils.savePNG(ContentFacade.getPreviewFile(folder), texture);
        // The id returned by insertMask is sent back to the caller, not newMask.getId().
        long id = BusinessFacade.insertMask(this, newMask);

        setResult(RESULT_OK, new Intent().putExtra(OUT_MASK_ID, id));
        finish();
    }

    /**
     * Each row carries its Accessory as the view's tag and sends clicks to the adapter.
     */
    private static class AccessoryAdapter extends RecyclerViewAdapter<Accessory, AccessoryAdapter.ViewHolder> {

        AccessoryAdapter(Context context, Accessory[] accessories) {
            super(context, accessories, R.layout.accessory_item);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
            view.setOnClickListener(this);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Accessory accessory = items.get(position);
            holder.itemView.setTag(accessory);
            File preview = ContentFacade.getPreviewFile(context, accessory.getId());
            // A preview file already on the device is used first; otherwise the preview is loaded
            // from the accessory's URL.
            if (preview.exists()) BitmapUtils.loadFromFileAsync(preview.getPath(), holder.imageView);
            else it.tgs.facesmash.utils.GlideUtils.loadImage(context, accessory.getPreviewUrl(), holder.imageView);
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView imageView;

            ViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.image_view);
            }
        }
    }
}
