/*
 * Runs a wizard that turns a photo into a 512x512 PNG mask texture and returns that file's path to
 * the caller. A caller builds the launch intent with one of the two newIntent factories and reads
 * the result back with the static getters. The create factory carries face landmark points, and
 * the modify factory carries an existing Mask. onCreate decodes and rotates the source image, then
 * setStep moves through the cutter, eraser and animation pages, handing each page's bitmap to the
 * next when the user goes forward. A fourth step has no page: it saves under the mask's
 * description or asks for a name, scales the image into the texture, writes it and finishes.
 */
package it.tgs.facesmash.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.layout.fragment.AnimationFragment;
import it.tgs.facesmash.layout.fragment.CutterFragment;
import it.tgs.facesmash.layout.fragment.EraserFragment;
import it.tgs.facesmash.layout.widget.cropper.CropUtil;
import it.tgs.library.graphics.Point2F;
import it.tgs.library.lang.MailReportExceptionHandler;
import it.tgs.library.util.BitmapUtils;
import it.tgs.library.util.Log;

import java.io.File;
import java.util.HashMap;

public class EditCustomMaskActivity extends BaseActivity implements View.OnClickListener {

    private TextView tabTitleView;
    private ViewPager viewPager;
    /**
     * Filled only by the debug options menu, mapping each added item to its blend mode. The "NONE"
     * item is never put in, so selecting it looks up null.
     */
    private HashMap<MenuItem, PorterDuff.Mode> porterDuffMap = new HashMap<>();
    private CutterFragment cutterFragment;
    private EraserFragment eraserFragment;
    private AnimationFragment animationFragment;

    private Bitmap origBitmap;

    /**
     * Step last shown. It is -1 until onCreate's first setStep(0), the only call in which step 0
     * hands the original bitmap to the cutter.
     */
    int currentStep = -1;

    /**
     * Values of the ACTION extra. onCreate reads it with -1 as the default, so an intent built by
     * neither factory loads no Mask.
     */
    public static final int CREATE = 501 ;
    public static final int MODIFY = 502 ;

    private static final String ACTION = "ACTION" ;
    private static final String IN_SRC_FILE = "IN_SRC_FILE " ;
    private static final String IN_DST_FILE = "IN_DST_FILE" ;
    private static final String IN_MASK = "IN_MASK" ;

    /**
     * Result keys, read back by the static getters below.
     */
    private static final String OUT_FILE_PATH = "OUT_FILE_PATH" ;
    private static final String OUT_IS_ANIMATED = "OUT_IS_ANIMATED" ;
    private static final String OUT_MASK_NAME = "OUT_MASK_NAME" ;

    private File dstFile ;
    private Mask mask ;

    /**
     * Create mode: the landmark points travel under the cutter's own argument key, which onCreate
     * reads back to build the cutter page. Both File arguments must be non-null, since getPath is
     * called on each.
     */
    public static Intent newIntent(Context ctx, File srcFile, File dstFile, Point2F[] landmarkPoints){
        return new Intent(ctx,EditCustomMaskActivity.class)
                .putExtra(ACTION,CREATE)
                .putExtra(IN_SRC_FILE,srcFile.getPath())
                .putExtra(IN_DST_FILE,dstFile.getPath())
                .putExtra(CutterFragment.ARGS_CUTTING_POINTS,landmarkPoints);
    }

    /**
     * Modify mode carries the Mask but no landmark points, so the cutter page is then built with
     * null points.
     */
    public static Intent newIntent(Context ctx, Mask mask, File srcFile, File dstFile) {
        return new Intent(ctx, EditCustomMaskActivity.class)
                .putExtra(ACTION,MODIFY)
                .putExtra(IN_MASK,mask)
                .putExtra(IN_SRC_FILE,srcFile.getPath())
                .putExtra(IN_DST_FILE,dstFile.getPath());
    }

    public static String getFilePath(Intent data) {
        return data.getStringExtra(OUT_FILE_PATH);
    }

    /**
     * Returns false when the extra is absent, which is the case when saveAndFinish got a null
     * flag.
     */
    public static boolean isAnimated(Intent data) {
        return data.getBooleanExtra(OUT_IS_ANIMATED,false);
    }

    public static String getMaskName(Intent data) {
        return data.getStringExtra(OUT_MASK_NAME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The editor keeps no state across a re-creation: it starts again from the first step with
        // its own new pages, so the fragment manager and the pager restore none of the old ones.
        super.onCreate(null);
        setContentView(R.layout.activity_edit_custom_mask);

        setDisplayHomeAsUpEnabled(true);
        setHomeAsUpIndicator(R.drawable.ic_clear);

        Intent intent = getIntent() ;
        int action = intent.getIntExtra(ACTION, -1) ;
        Log.d("EditCustomMaskActivity.onCreate","action = " + action);
        String srcFile = intent.getStringExtra(IN_SRC_FILE);
        Log.d("EditCustomMaskActivity.onCreate", "srcFile = " + srcFile);
        dstFile = new File(intent.getStringExtra(IN_DST_FILE));
        Log.d("EditCustomMaskActivity.onCreate","dstFile = " + dstFile);
        if (MODIFY == action) {
            mask = (Mask) intent.getSerializableExtra(IN_MASK);
            Log.d("EditCustomMaskActivity.onCreate", "mask = " + mask);
        }

        // The source is decoded with the texture's 512x512 size as the target dimensions.
        origBitmap = BitmapUtils.decodeBigFile(srcFile, WhiteMask.width, WhiteMask.height);
        int rotation = CropUtil.getExifRotation(srcFile);
        // The image is turned by its EXIF rotation, and % 360 folds, for example, 450 to 90. If
        // rotating throws, the error is swallowed and the unrotated bitmap is kept.
        try {
            origBitmap = BitmapUtils.rotateBitmap(origBitmap, rotation % 360);
        } catch (Throwable t) {
        }

        tabTitleView = (TextView) findViewById(R.id.tab_title_view);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // Only a create intent carries points; otherwise landmarkPoints stays null for the cutter.
        Point2F[] landmarkPoints = null;
        Parcelable[] parcelableArray = getIntent().getParcelableArrayExtra(CutterFragment.ARGS_CUTTING_POINTS);
        if (parcelableArray != null) {
            landmarkPoints = FaceSmashApp.parseParcelableArray(Point2F.class, parcelableArray);
        }

        cutterFragment = CutterFragment.newInstance(landmarkPoints);
        eraserFragment = EraserFragment.newInstance();
        animationFragment = AnimationFragment.newInstance();

        // The three pages are built once and passed in this fixed order, so page index equals step
        // number 0 to 2.
        ViewPagerAdapter adapter = new ViewPagerAdapter(
                getSupportFragmentManager(),
                cutterFragment, eraserFragment, animationFragment);

        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(adapter);
        viewPager.setEnabled(false);

        findViewById(R.id.prev_step_view).setOnClickListener(this);
        findViewById(R.id.next_step_view).setOnClickListener(this);

        setStep(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Debug builds get a "NONE" item plus one item per PorterDuff mode. Otherwise returning
        // false shows no menu.
        boolean result = false;
        if (FaceSmashApp.isDebugMode()) {
            menu.add("NONE");
            for (PorterDuff.Mode mode : PorterDuff.Mode.values()) {
                MenuItem item = menu.add(mode.name());
                porterDuffMap.put(item, mode);
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow and back both lead to the same confirm dialog. Any other item is a debug
        // blend-mode item, and "NONE" passes null to the cutter.
        if (item.getItemId() == android.R.id.home) {
            showCancelDialog();
        } else {
            PorterDuff.Mode mode = porterDuffMap.get(item);
            Log.d("EditCustomMaskActivity.onOptionsItemSelected", "mode = " + mode);
            cutterFragment.setPorterDuffMode(mode);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    /**
     * Choosing yes ends the activity with RESULT_CANCELED and no data. Choosing no just closes the
     * dialog and keeps the current step.
     */
    private void showCancelDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.cancel_operation_question)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).show();
    }

    /**
     * Shown only in create mode at step 3, with the name field prefilled when a mask exists.
     * Cancel calls setStep(step - 1), and by then currentStep is already 3. The step-2 case
     * therefore finds currentStep != 1 and leaves the animation page's work untouched.
     */
    private void showSaveDialog(final int step, final boolean isAnimated, final Bitmap image) {
        View addMaskNameView = getLayoutInflater().inflate(R.layout.dialog_add_mask_name, null);
        final EditText editText = (EditText) addMaskNameView.findViewById(R.id.edit_text);
        if (mask != null) {
            editText.setText(mask.getDescription());
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(addMaskNameView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setStep(step - 1);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String maskName = editText.getText().toString();
                        saveAndFinish(maskName,isAnimated,image);
                        dialog.dismiss();
                    }
                })
                .create();
        // A touch outside the dialog does not close it, so the user picks ok or cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_step_view) {
            setStep(currentStep + 1);
        } else if (v.getId() == R.id.prev_step_view) {
            setStep(currentStep - 1);
        }
    }

    /**
     * Moves the wizard to a step from 0 to 3; other values, such as -1 from prev on step 0, are
     * ignored. The title comes from create_mask_step at index step, so that array needs four
     * entries. Prev is hidden on step 0 and next on step 3.
     */
    private void setStep(int step) {
        Log.d("EditCustomMaskActivity.setStep","currentStep = " + currentStep);
        Log.d("EditCustomMaskActivity.setStep","step = " + step);
        if (step < 0 || step > 3) {
            // NOP
        } else {
            findViewById(R.id.prev_step_view).setVisibility(step > 0 ? View.VISIBLE : View.GONE);
            findViewById(R.id.next_step_view).setVisibility(step < 3 ? View.VISIBLE : View.GONE);
            tabTitleView.setText(getResources().getStringArray(R.array.create_mask_step)[step]);

            Bitmap image ;
            // Each page is seeded only when arriving from the step just before it, so going
            // forward replaces that page's image with the previous page's output. Going back seeds
            // nothing. Example: from 2 to 1, currentStep is 2 and the eraser keeps its edits.
            // Forward to 2 again reseeds the animation page from the eraser and sets it back to
            // animated.
            switch (step) {
                case 0: {
                    if (currentStep == -1) {
                        cutterFragment.setMaskBitmap(origBitmap);
                    }
                    break;
                }
                case 1: {
                    if (currentStep == 0) {
                        image = cutterFragment.getMaskBitmap();
                        eraserFragment.setImage(image);
                    }
                    break;
                }
                case 2: {
                    if (currentStep == 1) {
                        image = eraserFragment.getImage();
                        animationFragment.setIsAnimated(true);
                        animationFragment.setMaskBitmap(image, false);
                    }
                    break;
                }
                case 3: {
                    // Step 3 runs whatever the previous step was. Modify mode saves at once under
                    // the mask's existing description; create mode asks for a name first.
                    image = animationFragment.getMaskBitmap() ;
                    Boolean isAnimated = animationFragment.isAnimated();
                    if (MODIFY == getIntent().getIntExtra(ACTION, -1)) {
                        saveAndFinish(mask.getDescription() , isAnimated, image);
                    } else {
                        showSaveDialog(step, isAnimated , image) ;
                    }
                    break;
                }
                default: break;
            }
            // currentStep is updated only after the switch, because every case tests the old
            // value.
            currentStep = step;
            viewPager.setCurrentItem(currentStep);
        }
    }

    /**
     * The image is scaled into the texture, written as PNG to dstFile, and the texture recycled
     * once written. A null name or null flag is left out of the result, so isAnimated then reads
     * false.
     */
    private void saveAndFinish(String maskName, Boolean isAnimated, Bitmap image) {
        Bitmap texture = createTexture(image);

        BitmapUtils.savePNG(dstFile, texture);
        texture.recycle();

        Intent data = new Intent() ;

        if (maskName != null)
            data.putExtra(OUT_MASK_NAME,maskName);
        data .putExtra(OUT_FILE_PATH,dstFile.getPath());
        if (isAnimated != null)
            data.putExtra(OUT_IS_ANIMATED, isAnimated);
        setResult(RESULT_OK,data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the decoded source and clears the field once it is recycled.
        if (origBitmap != null) {
            origBitmap.recycle();
            origBitmap = null;
        }
    }

    /**
     * Draws the image onto a new 512x512 bitmap with no Paint, stretching it and ignoring its
     * aspect ratio. For example, a 300x400 image is scaled about 1.71 across and 1.28 down. If the
     * 32-bit bitmap cannot be allocated, a warning is mailed and an ARGB_4444 bitmap is used,
     * which takes 512 KB instead of 1 MB.
     */
    private Bitmap createTexture(Bitmap mask) {
        Bitmap out;
        try {
            out = Bitmap.createBitmap(WhiteMask.width, WhiteMask.height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            MailReportExceptionHandler.sendWarning(this, "OutOfMemoryError", "createTexture", e);
            out = Bitmap.createBitmap(WhiteMask.width, WhiteMask.height, Bitmap.Config.ARGB_4444);
        }
        Canvas canvas = new Canvas(out);

        Rect src = new Rect(0, 0, mask.getWidth(), mask.getHeight());
        RectF dst = new RectF(0, 0, WhiteMask.width, WhiteMask.height);

        canvas.drawBitmap(mask, src, dst, null);

        return out;
    }

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds the prebuilt fragments; getItem returns the same instance for an index each time
         * instead of creating a new one.
         */
        Fragment[] fragments;

        private ViewPagerAdapter(FragmentManager fm, Fragment... fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int i) {
            Log.d("ViewPagerAdapter.getItem","i = " + i);
            return fragments[i];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }
    }

    private class WhiteMask {
        /**
         * Size of the saved texture, also used as the decode target in onCreate.
         */
        static final int width = 512;
        static final int height = 512;
        static final int mouthX = 250;
        static final int mouthY = 335;
    }

}
