/*
 * Exercises the app's SQLite layer under Robolectric: each test gets a DAO from
 * DatabaseHelper.getDAO, writes entities and reads them back to check typed queries, updates,
 * deletes and a schema upgrade. setUp clears DatabaseHelper's static "instance" field before every
 * test, so no test can pick up a helper cached by an earlier one. The upgrade test needs the same
 * reset in the middle of a test: it makes the open database look old, closes it, clears the cache
 * and opens it again.
 */
package it.tgs.facesmash.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import it.tgs.facesmash.TestRunner;

import java.lang.reflect.Field;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The local database as the app opens it: the helper singleton and the DAOs it hands out.
 */
@RunWith(TestRunner.class)
public class DatabaseHelperTest {

    private Context context;

    @Before
    public void setUp() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        resetInstance();
    }

    /**
     * Writes null into DatabaseHelper's static "instance" field by reflection; setAccessible lifts
     * the access check, so this works whatever the field's visibility, and renaming the field
     * makes every test fail with NoSuchFieldException.
     */
    static void resetInstance() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void categoriesAreStoredByTypeAndUpdated() {
        CategoryDAO dao = (CategoryDAO) DatabaseHelper.getDAO(CategoryEntity.class, context);
        CategoryEntity myMasks = CategoryEntity.getMyMasksCategory(context);
        dao.insert(myMasks);
        CategoryEntity accessories = new CategoryEntity();
        accessories.set_id(7L);
        accessories.setType(CategoryEntity.Type.ACCESSORY);
        accessories.setDescription("Hats");
        accessories.setParentID(null);
        dao.insert(accessories);

        // Two rows are stored but only the one from getMyMasksCategory is a mask, so getByType
        // must filter on type; that row must carry MY_CATEGORY_ID and the description "My masks".
        CategoryEntity[] masks = dao.getByType(CategoryEntity.Type.MASK);
        assertEquals(1, masks.length);
        assertEquals(Long.valueOf(CategoryEntity.MY_CATEGORY_ID), masks[0].get_id());
        assertEquals("My masks", masks[0].getDescription());

        accessories.setDescription("Glasses");
        // update reports success as true, and the re-read shows it rewrote the description while
        // keeping the type and the null parent.
        assertTrue(dao.update(accessories));
        CategoryEntity read = dao.getById(7);
        assertEquals("Glasses", read.getDescription());
        assertEquals(CategoryEntity.Type.ACCESSORY, read.getType());
        assertNull(read.getParentID());

        // deleteByType returns the number of rows removed; only the "Glasses" row has type
        // ACCESSORY, hence 1.
        assertEquals(1, dao.deleteByType(CategoryEntity.Type.ACCESSORY));
        assertFalse(dao.exists(7));
    }

    @Test
    public void modelsKeepLocalRowsAndGiveTheLastUpdate() {
        ModelDAO dao = (ModelDAO) DatabaseHelper.getDAO(ModelEntity.class, context);
        // An empty table yields 0, not null, as the last update.
        assertEquals(Long.valueOf(0), dao.getLastUpdate(ModelEntity.MASK_TYPES));
        dao.insert(model(10, ModelEntity.Type.IMAGE, 500));
        dao.insert(model(11, ModelEntity.Type.ACCESSORY, 900));
        dao.insert(model(-3, ModelEntity.Type.IMAGE, 0));

        // The expected 500 rather than 900 means the ACCESSORY row is not counted under
        // MASK_TYPES, and the local row's 0 does not raise the maximum.
        assertEquals(Long.valueOf(500), dao.getLastUpdate(ModelEntity.MASK_TYPES));
        assertEquals(2, dao.getByType(ModelEntity.Type.IMAGE).length);

        // Of the mask-type rows, only the server row 10 goes; the custom row -3 stays and the
        // accessory row 11 is outside MASK_TYPES, as the next checks confirm.
        assertEquals(1, dao.deleteAllButLocal(ModelEntity.MASK_TYPES));
        ModelEntity[] left = dao.getByType(ModelEntity.Type.IMAGE);
        assertEquals(1, left.length);
        assertEquals(Long.valueOf(-3), left[0].get_id());
        assertTrue(left[0].isCustom());
        // A QueryBuilder with no conditions returns every row: -3 and 11 remain.
        assertEquals(2, new QueryBuilder<ModelEntity>(dao).get().length);
        assertTrue(dao.exists(11));
    }

    @Test
    public void videosRoundTrip() {
        VideoDAO videos = (VideoDAO) DatabaseHelper.getDAO(VideoEntity.class, context);
        VideoEntity video = new VideoEntity();
        video.set_id(5L);
        video.setTitle("first");
        video.setCommentTotal(3);
        videos.insert(video);
        VideoEntity[] all = videos.getAll();
        assertEquals(1, all.length);
        assertEquals("first", all[0].getTitle());
        assertEquals(3, all[0].getCommentTotal());
    }

    @Test
    public void upgradeFromVersion8AddsTheCommentTotal() throws Exception {
        // Dropping commentTotal and stamping version 8 makes the file look like an old install;
        // the close and reset force the next getDAO to reopen it, so the upgrade to version 9 must
        // add the column back for the insert below to keep 4.
        SQLiteDatabase database = DatabaseHelper.instance(context).database();
        database.execSQL("ALTER TABLE video DROP COLUMN commentTotal");
        database.setVersion(8);
        DatabaseHelper.instance(context).close();
        resetInstance();

        VideoDAO videos = (VideoDAO) DatabaseHelper.getDAO(VideoEntity.class, context);
        assertEquals(9, DatabaseHelper.instance(context).database().getVersion());
        VideoEntity video = new VideoEntity();
        video.set_id(6L);
        video.setCommentTotal(4);
        videos.insert(video);
        assertEquals(4, videos.getAll()[0].getCommentTotal());
    }

    /**
     * Negative ids mark custom models: -3 gives isCustom true, 10 and 11 give false.
     */
    private static ModelEntity model(long id, ModelEntity.Type type, long lastUpdate) {
        ModelEntity model = new ModelEntity();
        model.set_id(id);
        model.setType(type);
        model.setIsCustom(id < 0);
        model.setModelName("model " + id);
        model.setLastUpdateDate(lastUpdate);
        return model;
    }
}
