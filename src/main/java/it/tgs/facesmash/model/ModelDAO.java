/*
 * Data access for ModelEntity rows. Type filters are built with DAOUtils.enumClausole, and three
 * prebuilt clauses cover the mask, DFD mask and accessory type groups. getLastUpdate runs raw SQL
 * for the largest lastUpdateDate, either over all rows or over the given types.
 */
package it.tgs.facesmash.model;

import android.database.Cursor;

import it.tgs.library.model.DataAccessObject;
import it.tgs.library.model.Table;
import it.tgs.library.util.Log;

import java.util.Arrays;

public class ModelDAO extends DataAccessObject<ModelEntity> {
    /**
     * These three clauses are built once, when the class loads, from the type arrays in
     * ModelEntity.
     */
    public final static String IS_MASK_CLAUSOLE = DAOUtils.enumClausole("type", ModelEntity.MASK_TYPES);
    public final static String IS_DFD_MASK_CLAUSOLE = DAOUtils.enumClausole("type", ModelEntity.DFD_MASK_TYPES);
    public final static String IS_ACCESSORY_CLAUSOLE = DAOUtils.enumClausole("type", ModelEntity.ACCESSORY_TYPES);

    public ModelDAO(it.tgs.library.model.DatabaseHelper helper) {
        super(helper, ModelEntity.class);
    }

    /**
     * Only rows with _id above 0 are deleted, so rows with _id 0 or below survive. With no types
     * the filter becomes "1", and every row with a positive _id is removed.
     */
    public int deleteAllButLocal(ModelEntity.Type... type) {
        Log.d("ModelDao.deleteAllButLocal", "type = " + Arrays.asList(type));
        return delete(Table._ID_COLUMN.name + "> 0 AND " + DAOUtils.enumClausole("type", type), null);
    }

    public ModelEntity[] getByType(ModelEntity.Type... type) {
        return get(null, DAOUtils.enumClausole("type", type), null, null, null, null);
    }

    public Long getLastUpdate(ModelEntity.Type... type) {
        // With no types the query ends in "where 1" and behaves like the overload without
        // arguments.
        String sql = "select max(" + "lastUpdateDate" + ") from " + table.name + " where " + DAOUtils.enumClausole("type", type);
        Log.d("ModelDAO.getLastUpdate", "sql = " + sql);
        Cursor cursor = null;
        try {
            cursor = helper.database().rawQuery(sql, null);
            // A max query returns one row even when no rows match, so the null branch is taken
            // only if the cursor has no row.
            return cursor.moveToNext() ? cursor.getLong(0) : null;
        } finally {
            // The cursor is closed even when reading throws. The null check covers rawQuery
            // throwing before the cursor is assigned.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same query as above with no type filter, so it covers every model row.
     */
    public Long getLastUpdate() {
        String sql = "select max(" + "lastUpdateDate" + ") from " + table.name ;
        Log.d("ModelDAO.getLastUpdate", "sql = " + sql);
        Cursor cursor = null;
        try {
            cursor = helper.database().rawQuery(sql, null);
            return cursor.moveToNext() ? cursor.getLong(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
