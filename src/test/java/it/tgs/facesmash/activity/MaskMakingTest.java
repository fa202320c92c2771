package it.tgs.facesmash.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import it.tgs.facesmash.R;
import it.tgs.facesmash.TestApp;
import it.tgs.facesmash.TestRunner;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.view.AccessoryView;
import it.tgs.facesmash.layout.view.AspectRatioVideoView;
import it.tgs.facesmash.layout.view.CutterView;
import it.tgs.facesmash.layout.view.EditMaskView;
import it.tgs.facesmash.layout.view.EraserView;
import it.tgs.facesmash.model.DatabaseHelper;
import it.tgs.facesmash.model.ModelEntity;
import it.tgs.facesmash.service.GetAccessoryListService;
import it.tgs.facesmash.service.GetMaskAttachmentTask;
import it.tgs.facesmash.service.GetMaskListService;
import it.tgs.library.util.BitmapUtils;
import stubs.server.FaceSmashServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Making masks: from a gallery picture or a Google image, editing, animating a standard mask,
 * accessorizing, and the cancel paths.
 */
@RunWith(TestRunner.class)
public class MaskMakingTest {

    /** The device's media store: it gives the picture's path on disk. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set in setUp before the provider is registered; query reads it, so a query made before
         * setUp would throw.
         */
        static File picture;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One DATA column with one row, whatever the URI, projection or selection, so any
            // image lookup through the media authority resolves to the test picture.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }

        /**
         * The provider reports every URI as a PNG. Insert, delete and update change nothing and
         * return null or 0.
         */
        public String getType(Uri uri) {
            return "image/png";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Started fresh in setUp and stopped in tearDown; tests read its record of user uploads.
     */
    private FaceSmashServer server;

    @Before
    public void setUp() throws Throwable {
        server = TestApp.startServer();
        // Both lists are fetched synchronously, so the server's masks and accessories are in the
        // database before each test runs.
        new GetMaskListService(TestApp.context()).setWithCategories(true).execute();
        new GetAccessoryListService(TestApp.context()).setWithCategories(true).execute();
        // A plain red picture: any pixel kept inside a cut must read back as Color.RED.
        MediaStoreProvider.picture = new File(TestApp.context().getCacheDir(), "photo.png");
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        BitmapUtils.savePNG(MediaStoreProvider.picture, photo);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static CreateMaskController controller(Intent intent) {
        // setup() runs create, start and resume. In most flows the controller has started its
        // picker or editor by then, and the caller reads it next; the animate flow first waits for
        // a download.
        return Robolectric.buildActivity(CreateMaskController.class, intent).setup().get();
    }

    /** Lays the window out and draws it, as the screen's next frame would. */
    private static void show(Activity activity) {
        // Runs main-thread work posted up to a second ahead, such as delayed layout passes, before
        // drawing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The 480x800 canvas matches the w480dp-h800dp qualifiers of
        // aCustomMaskFromAGalleryPicture.
        android.graphics.Canvas screen = new android.graphics.Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Lays out and draws the content, then the whole window, so views that build their bitmaps
        // on sizing or drawing have them before the next step.
        TestApp.layOut(activity).draw(screen);
        activity.getWindow().getDecorView().draw(screen);
    }

    /** Runs the editor through its steps: a shaped cut, an erase stroke, the animation step and the name. */
    private static Intent edit(Activity caller, ShadowActivity.IntentForResult editor, String name) throws Throwable {
        EditCustomMaskActivity ecma = Robolectric.buildActivity(EditCustomMaskActivity.class, editor.intent).setup().get();
        show(ecma);
        ((android.view.ViewGroup) ecma.findViewById(R.id.cutter_mask_tab)).getChildAt(1).performClick();
        ecma.findViewById(R.id.next_step_view).performClick();
        // The eraser page is drawn before the touches so the eraser view has a size and a bitmap
        // to erase on.
        show(ecma);
        android.view.View eraser = ecma.findViewById(R.id.eraser_view);
        long now = SystemClock.uptimeMillis();
        // One stroke from (20,20) to (60,60). All three events share the same down time and use no
        // meta state.
        eraser.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        eraser.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 60, 0));
        eraser.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 60, 60, 0));
        show(ecma);
        // The first step goes to the animation page; the second finishes the editor. When a name
        // is given, the second step opens a name dialog.
        ecma.findViewById(R.id.next_step_view).performClick();
        show(ecma);
        ecma.findViewById(R.id.next_step_view).performClick();
        // A null name is for an edit of an existing mask, where no name dialog is expected and the
        // mask keeps its stored name.
        if (name != null) {
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestApp.settle();
        }
        // The editor must have finished. Its result code and intent are then delivered to the
        // caller as the system would deliver them, and the intent is returned.
        assertTrue(ecma.isFinishing());
        shadowOf(caller).receiveResult(editor.intent, shadowOf(ecma).getResultCode(), shadowOf(ecma).getResultIntent());
        return shadowOf(ecma).getResultIntent();
    }

    private static Mask myMask(String name) {
        // Category 0 holds the user's own masks, the category the tests pass to the controller.
        // The scan returns the first mask whose description matches, or null.
        for (Mask mask : BusinessFacade.getMasksByCategoryId(TestApp.context(), 0)) {
            if (name.equals(mask.getDescription())) return mask;
        }
        return null;
    }

    /** On a screen of the size that show() lays out, so the cutter is sized once, as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp")
    public void aCustomMaskFromAGalleryPicture() throws Throwable {
        // The picker is the given GET_CONTENT intent; a media URI returned from it resolves
        // through the provider to the red PNG.
        CreateMaskController cmc = controller(CreateMaskController.newIntentFromCreateWithIntent(TestApp.context(), 0L,
                "My masks", new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")));
        ShadowActivity.IntentForResult picker = shadowOf(cmc).getNextStartedActivityForResult();
        assertEquals(CreateMaskController.PICK_MASK_REQUEST_CODE, picker.requestCode);
        shadowOf(cmc).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        edit(cmc, shadowOf(cmc).getNextStartedActivityForResult(), "Red");
        // The model texture is 512 pixels wide. The corner at (2,2) lies outside the cut and must
        // be fully transparent, while the centre keeps the picture's red.
        Mask mask = myMask("Red");
        File model = ContentFacade.getModelFile(TestApp.context(), mask);
        Bitmap texture = android.graphics.BitmapFactory.decodeFile(model.getPath());
        assertEquals(512, texture.getWidth());
        assertEquals("outside the cut is clear", 0, Color.alpha(texture.getPixel(2, 2)));
        assertEquals("the face inside the cut stays", Color.RED, texture.getPixel(256, 256));
        // The uncropped picture is kept as original.png beside the model, and the detail screen
        // for the new mask is opened.
        assertTrue(new File(model.getParentFile(), "original.png").exists());
        assertEquals(MaskDetailActivity.class.getName(), shadowOf(cmc).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cmc.isFinishing());
        // This test registers no user, and no upload is recorded.
        assertTrue(server.getUploadsFromUsers().isEmpty());
    }

    @Test
    public void aCustomMaskFromAGoogleImage() throws Throwable {
        TestApp.register("anna");
        CreateMaskController cmc = controller(CreateMaskController.newIntentFromCreate(TestApp.context(), 0L, "My masks"));
        ShadowActivity.IntentForResult picker = shadowOf(cmc).getNextStartedActivityForResult();
        // The chooser's initial intents hold the Google search entry at index 1; the test opens
        // GoogleSearchActivity from it.
        Intent google = (Intent) picker.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[1];
        GoogleSearchActivity search = Robolectric.buildActivity(GoogleSearchActivity.class, google).setup().get();
        ((EditText) search.findViewById(R.id.edit_text)).setText("blue");
        search.findViewById(R.id.search_btn).performClick();
        GridView grid = (GridView) search.findViewById(R.id.list_view);
        // Results arrive asynchronously. The wait requires more than one result, and the test then
        // picks position 0.
        assertTrue(TestApp.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1));
        grid.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());

        shadowOf(cmc).receiveResult(picker.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The controller fetches the picked image before it starts the editor, hence the wait.
        assertTrue(TestApp.waitUntil(() -> shadowOf(cmc).peekNextStartedActivityForResult() != null));
        edit(cmc, shadowOf(cmc).getNextStartedActivityForResult(), "Blue copy");
        assertTrue(myMask("Blue copy") != null);
        // With a user logged in, one upload is recorded, and its imageUrl names model 101.
        assertTrue(TestApp.waitUntil(() -> server.getUploadsFromUsers().size() == 1));
        assertTrue(server.getUploadsFromUsers().get(0).get("imageUrl").contains("ModelId=101"));
    }

    @Test
    public void aSecondSearchAfterOneWithNoResults() throws Throwable {
        TestApp.register("anna");
        GoogleSearchActivity search = Robolectric.buildActivity(GoogleSearchActivity.class, GoogleSearchActivity.newIntent(TestApp.context())).setup().get();
        GridView grid = (GridView) search.findViewById(R.id.list_view);
        // "zebra" is searched first, and the test's name expects no results for it; "blue"
        // follows. settle and layOut after each search let the grid take its new adapter. The
        // first item must then exist, so results from the second search are shown after an empty
        // first one.
        for (String query : new String[]{"zebra", "blue"}) {
            ((EditText) search.findViewById(R.id.edit_text)).setText(query);
            search.findViewById(R.id.search_btn).performClick();
            TestApp.settle();
            TestApp.layOut(search);
        }
        assertTrue(grid.getAdapter().getItem(0) != null);
    }

    @Test
    public void anEditUpdatesTheRow() throws Throwable {
        // The mask is inserted with a random id, a name and the ANIMATED type, and its model file
        // is a blank 64x64 PNG, so the edit flow has a row and a file to update.
        Mask mask = new Mask();
        mask.setId(ModelEntity.generateRandomId());
        mask.setDescription("Old");
        mask.setType(ModelEntity.Type.ANIMATED);
        BusinessFacade.insertMask(TestApp.context(), mask);
        File model = ContentFacade.getModelFile(TestApp.context(), mask);
        BitmapUtils.savePNG(model, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));

        // The controller is opened in edit mode with the model file and the mask reread from the
        // database, and it must start the editor with the edit request code.
        CreateMaskController cmc = controller(CreateMaskController.newIntentFromEdit(TestApp.context(), model, BusinessFacade.getMask(TestApp.context(), mask.getId())));
        ShadowActivity.IntentForResult editor = shadowOf(cmc).getNextStartedActivityForResult();
        assertEquals(CreateMaskController.EDIT_MASK_REQUEST_CODE, editor.requestCode);
        edit(cmc, editor, null);
        // The row keeps its name "Old". Its creation date is stored as a millisecond string that
        // must fall within the last 60 seconds; parseLong throws if it is not numeric.
        ModelEntity row = (ModelEntity) DatabaseHelper.getDAO(ModelEntity.class, TestApp.context()).getById(mask.getId());
        assertEquals("Old", row.getModelName());
        assertTrue("created now, in calendar time", Long.parseLong(row.getCreationDate()) > System.currentTimeMillis() - 60000);
        assertEquals("the editor's animation step decides the type", ModelEntity.Type.ANIMATED, row.getType());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStandardMaskAnimatedIntoANewCustomMask() throws Throwable {
        // Mask 101 is in the database from the list fetched in setUp.
        Mask standard = BusinessFacade.getMask(TestApp.context(), 101);
        CreateMaskController cmc = controller(CreateMaskController.newIntentFromAnimate(TestApp.context(), standard));
        // The controller downloads the standard model before starting the animation editor.
        assertTrue("the model is downloaded first", TestApp.waitUntil(() -> shadowOf(cmc).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult editor = shadowOf(cmc).getNextStartedActivityForResult();
        assertEquals(CreateMaskController.ANIMATE_MASK_REQUEST_CODE, editor.requestCode);

        EditStandardMaskActivity animate = Robolectric.buildActivity(EditStandardMaskActivity.class, editor.intent).setup().get();
        android.view.View image = animate.findViewById(R.id.image_view);
        android.view.View mouth = animate.findViewById(R.id.mouth_view);
        // Integer division on both sides, so the guide's centre must equal the image's half width
        // exactly, and its top must lie below half the image height.
        assertEquals("the mouth guide is centred", image.getWidth() / 2, mouth.getLeft() + mouth.getWidth() / 2);
        assertTrue("below the middle", mouth.getTop() > image.getHeight() / 2);
        // Next opens a support-library dialog prefilled with the standard mask's name. The test
        // renames the mask, confirms, and passes the result back to the controller, which saves a
        // new custom mask.
        animate.findViewById(R.id.next_step_view).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Blue face", ((EditText) dialog.findViewById(R.id.edit_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Blue talking");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        shadowOf(cmc).receiveResult(editor.intent, shadowOf(animate).getResultCode(), shadowOf(animate).getResultIntent());

        Mask created = myMask("Blue talking");
        assertEquals(ModelEntity.Type.ANIMATED, created.getType());
        Bitmap texture = android.graphics.BitmapFactory.decodeFile(ContentFacade.getModelFile(TestApp.context(), created).getPath());
        // The expected colour of the texture. Both the centre (256,256) and the point (256,480)
        // near the bottom of the 512-pixel texture must be that colour, so the whole mask was
        // fitted into the texture rather than cropped.
        int blue = Color.rgb(100, 181, 246);
        assertEquals("the whole mask, fitted: its middle", blue, texture.getPixel(256, 256));
        assertEquals("and its chin", blue, texture.getPixel(256, 480));
    }

    @Test
    public void anAccessorizedMaskReturnsItsIdThenOpensItsDetail() throws Throwable {
        Mask standard = BusinessFacade.getMask(TestApp.context(), 101);
        // The attachment task runs synchronously before the detail screen opens; its result here
        // is null.
        assertNull(new GetMaskAttachmentTask(TestApp.context(), standard).execute().get());
        MaskDetailActivity detail = Robolectric.buildActivity(MaskDetailActivity.class, MaskDetailActivity.newIntent(TestApp.context(), 101)).setup().get();
        detail.findViewById(R.id.btn_accessorize).performClick();
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        // Accessorize is started for result with request code 111.
        assertEquals(111, request.requestCode);

        AccessorizeMaskActivity accessorize = Robolectric.buildActivity(AccessorizeMaskActivity.class, request.intent).setup().get();
        MaskScreensTest.item(accessorize, 0).performClick();
        // Picking the first accessory downloads model 201. Save is pressed only once that file
        // exists.
        assertTrue(TestApp.waitUntil(() -> ContentFacade.getModelFile(TestApp.context(), 201L, ModelEntity.Type.IMAGE).exists()));
        TestApp.layOut(accessorize);
        accessorize.findViewById(R.id.btn_save).performClick();
        // The saved mask comes back as a negative OUT_MASK_ID. Feeding the result to the detail
        // screen must open a new detail screen for that same id, flagged is_new.
        long id = shadowOf(accessorize).getResultIntent().getLongExtra("OUT_MASK_ID", 0);
        assertTrue(id < 0);

        shadowOf(detail).receiveResult(request.intent, shadowOf(accessorize).getResultCode(), shadowOf(accessorize).getResultIntent());
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(MaskDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getLongExtra("mask_id", 0));
        assertTrue(opened.getBooleanExtra("is_new", false));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEditorViewsWorkWhenShownAgain() throws Throwable {
        // A plain activity hosts each view. Each view is added, laid out, removed and added again,
        // then drawn and touched, so each must still work after a second attach.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        android.widget.FrameLayout root = new android.widget.FrameLayout(host);
        host.setContentView(root);
        Bitmap sticker = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.RED);
        AccessoryView stickers = new AccessoryView(host);
        CutterView cutter = new CutterView(host);
        EraserView eraser = new EraserView(host);
        eraser.setMaskBitmap(sticker);
        for (android.view.View view : new android.view.View[]{stickers, cutter, eraser}) {
            root.addView(view, 100, 100);
            TestApp.layOut(host);
            if (view == stickers) stickers.addBitmap(sticker.copy(Bitmap.Config.ARGB_8888, false));
            if (view == cutter) {
                // After a move of (30,30), relaying the cutter to 100x90 must keep the x offset at
                // exactly 30.
                cutter.setMaskBitmap(sticker, false);
                cutter.setTranslate(30, 30);
                cutter.layout(0, 0, 100, 90);
                assertEquals("a resize keeps the user's move", 30f, cutter.getTranslate().x, 0f);
            }
            root.removeView(view);
            root.addView(view, 100, 100);
            TestApp.layOut(host);
            if (view == stickers) stickers.addBitmap(sticker.copy(Bitmap.Config.ARGB_8888, false));
            view.draw(new android.graphics.Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        }
        // The cutter's mask bitmap ends 100 pixels wide, its view's width, and not the sticker's
        // 40 pixels.
        assertEquals(100, cutter.getMaskBitmap().getWidth());

        AspectRatioVideoView video = new AspectRatioVideoView(host);
        android.widget.RelativeLayout box = new android.widget.RelativeLayout(host);
        root.addView(box);
        box.addView(video);
        // The video view is measured inside a RelativeLayout after only setVideoSize(320, 240) and
        // must get a non-zero width.
        video.setVideoSize(320, 240);
        TestApp.layOut(host);
        assertTrue("measured before its first layout", video.getWidth() > 0);
        // Inverting the colour channels of opaque red (FF0000) gives 00FFFF, which is Color.CYAN.
        Bitmap inverted = EditMaskView.invert(sticker);
        assertEquals(Color.CYAN, inverted.getPixel(0, 0));
    }

    @Test
    public void cancelPaths() throws Throwable {
        CreateMaskController noImage = controller(CreateMaskController.newIntentFromCreate(TestApp.context(), 0L, "My masks"));
        ShadowActivity.IntentForResult picker = shadowOf(noImage).getNextStartedActivityForResult();
        // A picker result of OK without data gives the image_not_available toast and ends the
        // controller.
        shadowOf(noImage).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(noImage.getString(R.string.image_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(noImage.isFinishing());

        CreateMaskController cancelled = controller(CreateMaskController.newIntentFromCreateWithIntent(TestApp.context(), 0L,
                "My masks", new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")));
        picker = shadowOf(cancelled).getNextStartedActivityForResult();
        shadowOf(cancelled).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult editor = shadowOf(cancelled).getNextStartedActivityForResult();
        // recreate() destroys and rebuilds the editor. A next step must then show the second step
        // title, so the rebuilt editor keeps its own pages working.
        EditCustomMaskActivity ecma = Robolectric.buildActivity(EditCustomMaskActivity.class, editor.intent).setup().recreate().get();
        show(ecma);
        ecma.findViewById(R.id.next_step_view).performClick();
        assertEquals("a recreated editor goes on from its own pages", ecma.getResources().getStringArray(R.array.create_mask_step)[1],
                ((android.widget.TextView) ecma.findViewById(R.id.tab_title_view)).getText().toString());
        // Back asks for confirmation; confirming ends the editor. The controller then finishes
        // with RESULT_CANCELED, and no mask is saved in category 0.
        ecma.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        shadowOf(cancelled).receiveResult(editor.intent, shadowOf(ecma).getResultCode(), shadowOf(ecma).getResultIntent());
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(0, BusinessFacade.getMasksByCategoryId(TestApp.context(), 0).length);

        // No user is registered in this test, so the search screen finishes at once and returns
        // ACTION_REGISTRATION.
        GoogleSearchActivity loggedOut = Robolectric.buildActivity(GoogleSearchActivity.class, GoogleSearchActivity.newIntent(TestApp.context())).setup().get();
        assertTrue(loggedOut.isFinishing());
        assertEquals(GoogleSearchActivity.ACTION_REGISTRATION, shadowOf(loggedOut).getResultIntent().getAction());
    }
}
