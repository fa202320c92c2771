/*
 * Gives generic data access for one entity type over SQLite. The table metadata is looked up once
 * from the helper, and the database is fetched from the helper again on every call. Query methods
 * wrap the raw Cursor in the table's EntityCursor, and closing that cursor is the caller's job.
 * Entity-level methods (insert, update, getById, exists, count, getAll) convert through
 * table.toContentValues or the cursor, and they close any cursor they open themselves.
 */
package it.tgs.library.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

public class DataAccessObject<E extends Entity> {

    /**
     * Supplies the table name, the ContentValues conversion and the EntityCursor factory for E. It
     * is fixed at construction.
     */
    protected final Table<E> table;
    protected DatabaseHelper helper;

    /**
     * The helper must already know entityClass, because the table is resolved here, once, and not
     * on each query.
     */
    protected DataAccessObject(DatabaseHelper helper, Class<E> entityClass) {
        this.helper = helper;
        this.table = helper.getTable(entityClass);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    protected long insert(ContentValues values)  {
        return helper.database().insert(table.name, null, values);
    }

    protected int update(ContentValues values, String whereClause, String whereArgs[])  {
        return helper.database().update(table.name, values, whereClause, whereArgs);
    }

    public int delete(String whereClause, String whereArgs[])  {
        return helper.database().delete(table.name, whereClause, whereArgs);
    }

    public int deleteAll()  {
        return helper.database().delete(table.name, null, null);
    }

    /**
     * The id is a long concatenated into the selection, so id 5 gives the selection "<id
     * column>=5" with no selection arguments.
     */
    public EntityCursor<E> queryById(long id)  {
        return query(null, Table._ID_COLUMN.name+"="+id, null, null, null, null);
    }

    /**
     * A call with only a selection string picks the single-argument overload below, not this
     * varargs form.
     */
    public EntityCursor<E> query(String selection, String... selectionArgs)  {
        return table.newEntityCursor(helper.database().query(table.name, null, selection, selectionArgs, null, null, null));
    }

    public EntityCursor<E> queryOrderBy(String selection, String[] selectionArgs, String orderBy)  {
        return table.newEntityCursor(helper.database().query(table.name, null, selection, selectionArgs, null, null, orderBy));
    }

    public EntityCursor<E> queryAll()  {

        Cursor cursor  = helper.database().query(table.name, null, null, null, null, null, null);

        return table.newEntityCursor(cursor);
    }

    public EntityCursor<E> queryAllGroupBy(String groupBy)  {
        Cursor cursor  = helper.database().query(table.name, null, null, null, groupBy, null, null);
        return table.newEntityCursor(cursor);
    }

    public EntityCursor<E> queryAllOrderBy(String orderBy)  {
        Cursor cursor = helper.database().query(table.name, null, null, null, null, null, orderBy);
        return table.newEntityCursor(cursor);
    }

    public EntityCursor<E> query(String selection)  {
        return table.newEntityCursor(helper.database().query(table.name, null, selection, null, null, null, null));
    }
    public EntityCursor<E> query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)  {
        return table.newEntityCursor(helper.database().query(table.name, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public EntityCursor<E> query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)  {
        return table.newEntityCursor(helper.database().query(table.name, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    /**
     * Queries tableName but still wraps the result with this DAO's table, so the rows must fit E's
     * cursor mapping.
     */
    public EntityCursor<E> query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)  {
        return table.newEntityCursor(helper.database().query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    /**
     * Passes null as the limit, so all matching rows are returned.
     */
    public EntityCursor<E> query(boolean distinct, String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)  {
        return table.newEntityCursor(helper.database().query(distinct, tableName, columns, selection, selectionArgs, groupBy, having, orderBy, null));
    }


    /*----- save, delete, exitst, get  -----*/

    public long insert(E entity)  {
        ContentValues initialValues = table.toContentValues(entity);
        long _id = insert(initialValues);
        // Writes the row id back into the entity, so a failed insert leaves the entity with _id
        // -1.
        entity.set_id(_id);

        return _id;
    }
    /**
     * Aggiorna il records specificato dall' "_id" the whith the values.
     *
     * @return true if the record was updated
     */
    public boolean update(E entity)  {
        Log.d("DataAccessObject.update", "entity = "+entity);
        ContentValues updateValues = table.toContentValues(entity);
        Log.d("DataAccessObject.update", "updateValues = "+updateValues);
        // Matches on the entity's current _id and reports true only when at least one row changed.
        return update(updateValues, Table._ID_COLUMN.name+"="+entity.get_id(), null)>0;
    }

    public long insertOrUpdate(E entity)  {
        ContentValues initialValues = table.toContentValues(entity);
        // With CONFLICT_REPLACE, a conflicting row is replaced rather than raising an error.
        // Unlike insert(E), the returned row id is not written back into the entity.
        return helper.database().insertWithOnConflict(table.name,null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean delete(long _id)  {
        return delete(Table._ID_COLUMN.name+"="+_id, null)>0;
    }

    public E getById(long id)  {
        Log.d("DataAccessObject.getById", "query"+Table._ID_COLUMN.name+"="+id);
        // The entity is read before the finally block closes the cursor, so the returned object
        // does not depend on the cursor.
        EntityCursor<E> cursor = query(null, Table._ID_COLUMN.name+"="+id, null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getEntity(): null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Does not close the cursor; the caller still owns it.
     */
    protected E getFirst(EntityCursor<E> cursor)  {

        return cursor.moveToFirst() ? cursor.getEntity(): null;

    }

    /**
     * Counts the rows matched by id, so this is true for any id whose query returns a row.
     */
    public boolean exists(long _id)  {
        Cursor cursor = query(null, Table._ID_COLUMN.name+"="+_id, null, null, null, null);
        try {
            return cursor.getCount()>0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts rows by loading the whole result into a cursor and reading getCount, then closes it.
     */
    public int count(String selection, String... args) {
        Cursor cursor = query(null, selection, args, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public int count(String selection) {
        Cursor cursor = query(null, selection,null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public E[] getAll()  {
        return parseAll(queryAll());
    }

    public E[] getAllOrderBy(String orderBy)  {
        return parseAll(queryAllOrderBy(orderBy));
    }

    /**
     * Passes this DAO's own table name to the tableName overload, and the cursor is closed inside
     * parseAll.
     */
    public E[] get(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)  {
        return parseAll(query(table.name, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    /**
     * Reads every row into a typed array and always closes the cursor, even when a row fails to
     * convert.
     */
    protected E[] parseAll(EntityCursor<E> entityCursor)  {
        try {
            Log.d("DataAccessObject.parseAll", "entityCursor.getCount() = " + entityCursor.getCount());
            Log.d("DataAccessObject.parseAll", "entityCursor.getColumnNames = " + Arrays.asList(entityCursor.getColumnNames()));
            ArrayList<E> list = new ArrayList<>();
            // On an empty result the cursor is already after the last row, so the loop is skipped
            // and a zero-length array is returned.
            entityCursor.moveToFirst();

            while (!entityCursor.isAfterLast()) {
                E entity =entityCursor.getEntity();
                list.add(entity);
                entityCursor.moveToNext();
            }
            // Generic erasure stops E[] from being created directly, so a correctly typed array is
            // made by reflection from the cursor's entity class. It is sized to fit, so toArray
            // fills and returns that same array.
            E[] lov =  (E[]) Array.newInstance(entityCursor.getEntityClass(),  list.size());
            return list.toArray(lov);
        }finally {
            if (entityCursor != null) entityCursor.close();
        }
    }



}
