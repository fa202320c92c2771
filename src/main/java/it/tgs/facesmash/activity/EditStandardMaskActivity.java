/*
 * Decodes the source picture sized by TEXTURE_SIZE and hands it to an AnimationFragment in
 * animated mode. The next-step button asks for a name in a dialog prefilled with the mask's
 * description. Confirming crops the fragment's bitmap back to the picture's fitted frame, scales
 * it to 512 x 512 and writes it as a PNG to the destination path. The name and the fragment's
 * animated flag go back in the result. Going home cancels, and no file is written.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.layout.fragment.AnimationFragment;
import it.tgs.library.util.BitmapUtils;

/**
 * Animates a standard mask: the editor's animation step, then its name dialog. The result is a
 * 512 x 512 texture written to the destination file.
 */
public class EditStandardMaskActivity extends BaseActivity implements View.OnClickListener {

    private static final String IN_MASK = "IN_MASK";
    private static final String IN_SRC_FILE = "IN_SRC_FILE";
    private static final String IN_DST_FILE = "IN_DST_FILE";
    private static final String OUT_IS_ANIMATED = "OUT_IS_ANIMATED";
    private static final String OUT_MASK_NAME = "OUT_MASK_NAME";
    private static final int TEXTURE_SIZE = 512;

    public static Intent newIntent(Context context, Mask mask, File origFile, File dstFile) {
        return new Intent(context, EditStandardMaskActivity.class)
                .putExtra(IN_MASK, mask)
                .putExtra(IN_SRC_FILE, origFile.getPath())
                .putExtra(IN_DST_FILE, dstFile.getPath());
    }

    /**
     * Read by the caller from the result data; false when the extra is absent.
     */
    public static boolean isAnimated(Intent data) {
        return data.getBooleanExtra(OUT_IS_ANIMATED, false);
    }

    public static String getMaskName(Intent data) {
        return data.getStringExtra(OUT_MASK_NAME);
    }

    private AnimationFragment animationFragment;
    private Bitmap original;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_standard_mask);
        setDisplayHomeAsUpEnabled(true);
        setHomeAsUpIndicator(R.drawable.ic_clear);

        // The decoded size is what saveAndFinish later reads as original's width and height.
        original = BitmapUtils.decodeBigFile(getIntent().getStringExtra(IN_SRC_FILE), TEXTURE_SIZE, TEXTURE_SIZE);
        animationFragment = AnimationFragment.newInstance();
        animationFragment.setIsAnimated(true);
        animationFragment.setMaskBitmap(original, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, animationFragment).commit();
        findViewById(R.id.next_step_view).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The dialog is built again on each tap from the mask's description, so a name typed and
        // cancelled earlier is not kept.
        View nameView = getLayoutInflater().inflate(R.layout.dialog_add_mask_name, null);
        final EditText editText = (EditText) nameView.findViewById(R.id.edit_text);
        Mask mask = (Mask) getIntent().getSerializableExtra(IN_MASK);
        editText.setText(mask.getDescription());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(nameView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveAndFinish(editText.getText().toString());
                    }
                })
                .create();
        // Outside taps do not dismiss the dialog; only its buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void saveAndFinish(String maskName) {
        // the texture is the frame where the mask was fitted, as the view shows it
        Bitmap shown = animationFragment.getMaskBitmap();
        // Finds the scale at which original fits inside shown. For shown 1000 x 1000 and original
        // 400 x 300, scale = min(2.5, 3.33) = 2.5, giving a 1000 x 750 frame.
        float scale = Math.min((float) shown.getWidth() / original.getWidth(), (float) shown.getHeight() / original.getHeight());
        int width = Math.round(original.getWidth() * scale);
        int height = Math.round(original.getHeight() * scale);
        // The frame is taken from the centre of shown: in the example it starts at (0, 125).
        Bitmap frame = Bitmap.createBitmap(shown, (shown.getWidth() - width) / 2, (shown.getHeight() - height) / 2, width, height);
        // A non-square frame is stretched, so 1000 x 750 becomes 512 x 512.
        Bitmap texture = Bitmap.createScaledBitmap(frame, TEXTURE_SIZE, TEXTURE_SIZE, true);
        BitmapUtils.savePNG(new File(getIntent().getStringExtra(IN_DST_FILE)), texture);
        // The flag is read from the fragment at save time, not from setIsAnimated(true) in
        // onCreate.
        setResult(RESULT_OK, new Intent()
                .putExtra(OUT_MASK_NAME, maskName)
                .putExtra(OUT_IS_ANIMATED, animationFragment.isAnimated()));
        finish();
    }
}
