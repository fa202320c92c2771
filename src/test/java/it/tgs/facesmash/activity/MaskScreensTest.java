/*
 * Drives the mask-choosing screens under Robolectric against a local stub server. Before each test
 * the mask and accessory lists are fetched with their categories, so every screen opened
 * afterwards finds them already loaded. The tests walk from the Smash screen through a category's
 * mask list to the detail screen, filter a list by search text, and check that a premium mask
 * stays locked until the account owns the bundle. They also download a missing model, draw a
 * preview in native graphics and delete a user-made mask. Loading runs asynchronously, so the
 * tests wait with settle or waitUntil before reading a list, and they read started screens from
 * the shadow's queue of started intents.
 */
package it.tgs.facesmash.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import it.tgs.facesmash.R;
import it.tgs.facesmash.TestApp;
import it.tgs.facesmash.TestRunner;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.model.ModelEntity;
import it.tgs.facesmash.service.GetAccessoryListService;
import it.tgs.facesmash.service.GetMaskListService;
import it.tgs.library.util.BitmapUtils;
import stubs.server.FaceSmashServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing a mask: Smash, categories, mask list, search, premium purchase and mask detail.
 */
@RunWith(TestRunner.class)
public class MaskScreensTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own running server.
     */
    private FaceSmashServer server;

    @Before
    public void setUp() throws Throwable {
        server = TestApp.startServer();
        // Both fetches finish before any activity is built, so the screens below have masks,
        // accessories and categories to show; setWithCategories(true) asks for the categories as
        // well.
        new GetMaskListService(TestApp.context()).setWithCategories(true).execute();
        new GetAccessoryListService(TestApp.context()).setWithCategories(true).execute();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The item at the position, laid out as the list shows it. */
    static View item(android.app.Activity activity, int position) {
        // layOut runs before the lookup because a RecyclerView only has view holders for positions
        // it has laid out; for an unbound position findViewHolderForAdapterPosition returns null
        // and the itemView access throws.
        RecyclerView list = (RecyclerView) TestApp.layOut(activity).findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int count(android.app.Activity activity) {
        // Counts the adapter's items, not the visible children, so no layout pass is needed; it
        // throws if the list has no adapter yet.
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private static MaskListActivity openList(Intent intent) throws Throwable {
        MaskListActivity list = Robolectric.buildActivity(MaskListActivity.class, intent).setup().get();
        // Lets the list's asynchronous load finish, so a count read right after opening sees the
        // loaded items.
        TestApp.settle();
        return list;
    }

    @Test
    public void smashCategoryMasksDetail() throws Throwable {
        SmashActivity smash = Robolectric.buildActivity(SmashActivity.class).setup().get();
        assertEquals(2, count(smash));
        item(smash, 0).performClick();
        // The intent the Smash screen would have started is taken off the shadow's queue and used
        // to build the list screen, so the chosen entry's extras reach the list as they would on a
        // device.
        Intent category = shadowOf(smash).getNextStartedActivity();

        MaskListActivity list = openList(category);
        assertEquals(4, count(list));
        item(list, 0).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(MaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        // getLongExtra falls back to 0, so a missing mask_id extra fails this check instead of
        // throwing.
        assertEquals(444, detail.getLongExtra("mask_id", 0));
    }

    @Test
    public void theSearchFiltersTheList() throws Throwable {
        MaskListActivity list = openList(MaskListActivity.newIntent(TestApp.context(), true));
        // Opened with the flag set to true, the list starts with no items and fills only from
        // query text.
        assertEquals(0, count(list));
        // Filtering happens asynchronously, hence the waits: BLUE must leave exactly one item, and
        // text with no match must empty the list again.
        list.onQueryTextChange("BLUE");
        assertTrue(TestApp.waitUntil(() -> count(list) == 1));
        list.onQueryTextChange("zebra");
        assertTrue(TestApp.waitUntil(() -> count(list) == 0));
    }

    @Test
    public void aPremiumMaskStaysLockedUntilBought() throws Throwable {
        Intent premium = MaskListActivity.newIntentFromCategoryId(TestApp.context(), 2);
        MaskListActivity list = openList(premium);
        // The visible ribbon marks this first item as premium before anything has been bought.
        assertEquals(View.VISIBLE, item(list, 0).findViewById(R.id.ic_ribbon).getVisibility());

        item(list, 0).performClick();
        // Tapping a locked item opens a purchase confirmation instead of the detail screen; the
        // dialog is cast to the support-library AlertDialog, the kind this screen builds.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString().endsWith("0,99 €"));
        // Confirming starts a purchase that is never completed here, so the ribbon stays visible
        // and no screen is started.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertEquals("the store leaves it unpaid", View.VISIBLE, item(list, 0).findViewById(R.id.ic_ribbon).getVisibility());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aBoughtMaskIsUnlocked() throws Throwable {
        Account account = new Account("anna@example.com", "com.google");
        // The purchase is recorded against the account name, so an account must exist on the
        // AccountManager shadow before the bundle is marked as bought; the list then hides the
        // ribbon and a tap goes straight to the detail screen.
        shadowOf(AccountManager.get(TestApp.context())).addAccount(account);
        InAppBillingStandIn.markPurchased("bundlebasic", account.name);
        MaskListActivity list = openList(MaskListActivity.newIntentFromCategoryId(TestApp.context(), 2));
        assertEquals(View.GONE, item(list, 0).findViewById(R.id.ic_ribbon).getVisibility());
        item(list, 0).performClick();
        assertEquals(MaskDetailActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPremiumMaskIsUsedOnlyOnceBought() throws Throwable {
        Mask premium = BusinessFacade.getMask(TestApp.context(), 103);
        // Without a purchase the attachment task gives null for this mask, and each screen that
        // needs the mask sends the user back to the mask list and hides its action button.
        assertNull(new it.tgs.facesmash.service.GetMaskAttachmentTask(TestApp.context(), premium).execute().get());
        MaskDetailActivity detail = Robolectric.buildActivity(MaskDetailActivity.class, MaskDetailActivity.newIntent(TestApp.context(), 103)).setup().get();
        assertEquals(MaskListActivity.class.getName(), TestApp.nextStarted(detail).intent.getComponent().getClassName());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_record).getVisibility());
        assertTrue(detail.isFinishing());
        AccessorizeMaskActivity accessorize = Robolectric.buildActivity(AccessorizeMaskActivity.class, AccessorizeMaskActivity.newIntent(TestApp.context(), 103, 50)).setup().get();
        assertEquals(MaskListActivity.class.getName(), TestApp.nextStarted(accessorize).intent.getComponent().getClassName());
        assertEquals(View.GONE, accessorize.findViewById(R.id.btn_save).getVisibility());

        Account account = new Account("anna@example.com", "com.google");
        shadowOf(AccountManager.get(TestApp.context())).addAccount(account);
        InAppBillingStandIn.markPurchased("bundlebasic", account.name);
        // A new detail screen is built after the purchase because the first one is already
        // finishing; the record button shows only once the loading finishes, hence the wait.
        MaskDetailActivity bought = Robolectric.buildActivity(MaskDetailActivity.class, MaskDetailActivity.newIntent(TestApp.context(), 103)).setup().get();
        assertTrue(TestApp.waitUntil(() -> bought.findViewById(R.id.btn_record).getVisibility() == View.VISIBLE));
        assertFalse(bought.isFinishing());
    }

    @Test
    public void anAbsentModelIsDownloadedOnTheDetailScreen() throws Throwable {
        File model = ContentFacade.getModelFile(TestApp.context(), 101L, ModelEntity.Type.IMAGE);
        // The model is checked absent first, so the later exists() can pass only through a
        // download started by the detail screen.
        assertFalse(model.exists());
        MaskDetailActivity detail = Robolectric.buildActivity(MaskDetailActivity.class, MaskDetailActivity.newIntent(TestApp.context(), 101)).setup().get();
        assertTrue(TestApp.waitUntil(model::exists));
        // The record button is pressed only after the model is on disk, and it must open the
        // recorder.
        detail.findViewById(R.id.btn_record).performClick();
        assertEquals(VideoRecorderActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Native graphics mode has Robolectric really encode and decode bitmaps, so the saved PNG can
     * be read back and drawn in the preview.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePreviewShowsInNativeGraphics() throws Throwable {
        Mask custom = new Mask();
        // The mask gets a random id, and its model and preview PNGs are written into its folder
        // before the screen opens.
        custom.setId(ModelEntity.generateRandomId());
        custom.setType(ModelEntity.Type.IMAGE);
        BusinessFacade.insertMask(TestApp.context(), custom);
        File folder = ContentFacade.getModelFolder(TestApp.context(), custom.getId());
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        BitmapUtils.savePNG(new File(folder, "model.png"), image);
        BitmapUtils.savePNG(ContentFacade.getPreviewFile(folder), image);

        MaskDetailActivity detail = Robolectric.buildActivity(MaskDetailActivity.class, MaskDetailActivity.newIntent(TestApp.context(), custom.getId())).setup().get();
        android.widget.ImageView preview = (android.widget.ImageView) detail.findViewById(R.id.preview_view);
        assertTrue(TestApp.waitUntil(() -> preview.getDrawable() != null));
    }

    @Test
    public void aCustomMaskIsDeleted() throws Throwable {
        Mask custom = new Mask();
        custom.setId(ModelEntity.generateRandomId());
        custom.setDescription("mine");
        custom.setType(ModelEntity.Type.IMAGE);
        BusinessFacade.insertMask(TestApp.context(), custom);
        File folder = ContentFacade.getModelFolder(TestApp.context(), custom.getId());
        BitmapUtils.savePNG(new File(folder, "model.png"), android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));

        MaskDetailActivity detail = Robolectric.buildActivity(MaskDetailActivity.class, MaskDetailActivity.newIntent(TestApp.context(), custom.getId())).setup().get();
        // Only a mask made on the device is expected to show the edit button, and the delete
        // button asks for confirmation before removing anything.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_edit).getVisibility());
        detail.findViewById(R.id.btn_delete).performClick();
        android.support.v7.app.AlertDialog question = (android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirmation posted, so the checks below see
        // the mask gone from the database, its folder gone from disk and the screen finishing.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(BusinessFacade.getMask(TestApp.context(), custom.getId()));
        assertFalse(folder.exists());
        assertTrue(detail.isFinishing());
    }
}
