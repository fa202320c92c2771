/*
 * Singleton helper for the app's SQLite database, named FaceSmash, at schema version 9. The first
 * instance call builds it and registers five entity classes. getDAO goes through instance, so the
 * registration always happens before a DAO is looked up. onPostUpdate adds the columns that older
 * databases lack.
 */
package it.tgs.facesmash.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import it.tgs.library.model.DataAccessObject;
import it.tgs.library.model.Entity;
import it.tgs.library.model.Table;
import it.tgs.library.util.Log;

public class DatabaseHelper extends it.tgs.library.model.DatabaseHelper {
    /**
     * Built on the first instance call and returned on every later call.
     */
    private static DatabaseHelper instance;

    @SuppressLint("LongLogTag")
    public static DatabaseHelper instance(Context context) {
        Log.d("DatabaseHelper.instance", "ENTRY");
        if (instance == null) {
            instance = new DatabaseHelper(context);
            // Registration runs only once, right after construction. A failed registration only
            // logs a warning and the helper is still returned. Four classes are registered with
            // true and VideoEntity with false.
            if (!registerEntity(new ClassEntity<>(CategoryEntity.class, true))) {
                Log.w("DatabaseHelper.static initializer", "CategoryEntity NON registered");
            }
            if (!registerEntity(new ClassEntity<>(ModelEntity.class, true))) {
                Log.w("DatabaseHelper.static initializer", "ModelEntity NON registered");
            }
            if (!registerEntity(new ClassEntity<>(ModelEffectRelation.class, true))) {
                Log.w("DatabaseHelper.static initializer", "ModelEffectRelation NON registered");
            }
            if (!registerEntity(new ClassEntity<>(SuggestionEntity.class, true))) {
                Log.w("DatabaseHelper.static initializer", "SuggestionEntity NON registered");
            }
            if (!registerEntity(new ClassEntity<>(VideoEntity.class, false))) {
                Log.w("DatabaseHelper.static initializer", "VideoEntity NON registered");
            }
        }

        return instance;
    }

    public static <T extends Entity> DataAccessObject<T> getDAO(Class<T> entityClass, Context context) {
        return instance(context).getDAO(entityClass);
    }

    private DatabaseHelper(Context context) {
        super(context, "FaceSmash", 9);

        Log.d("DatabaseHelper.DatabaseHelper", "ENTRY");
    }

    @Override
    public void onPostCreate(SQLiteDatabase database) {
    }

    @Override
    public void onPostUpdate(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The steps add up by version. Upgrading from 2 runs the first three blocks (2 < 3, 2 < 4,
        // 2 <= 6). Upgrading from 5 runs only the categoryImageUrl block, upgrading from 8 only
        // the commentTotal block, and upgrading from 7 runs none.
        Log.d("DatabaseHelper.onPostUpdate", "from = " + oldVersion + ", to = " + newVersion);
        if (oldVersion < 3) {
            // instance(context) returns the singleton already built, so this reaches the
            // registered CategoryEntity table.
            Table<CategoryEntity> table = instance(context).getTable(CategoryEntity.class);
            // Existing category rows get MASK's name as their type.
            table.addColumn(database, "type", CategoryEntity.Type.MASK.name());
        }

        if(oldVersion<4) {
            Table<ModelEntity> table = instance(context).getTable(ModelEntity.class);
            table.addColumn(database, "lastUpdateDate", 0);
        }

        if(oldVersion<=6){
            Table<CategoryEntity> table =instance(context).getTable(CategoryEntity.class);
            table.addColumn(database,"categoryImageUrl","");
        }

        if(oldVersion==8){
            Table<VideoEntity> table=instance(context).getTable(VideoEntity.class);
            table.addColumn(database,"commentTotal",0);
        }
    }
}
