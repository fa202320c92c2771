/*
 * Collects query parts (columns, selection, table, grouping and sort order) through chained
 * setters that each return the same builder, then hands them to the wrapped DataAccessObject. get
 * returns an entity array, and query returns a cursor, switching to the table-taking DAO overload
 * only when a table was set. State persists between calls, so one builder can run the same query
 * repeatedly with different selection arguments.
 */
package it.tgs.facesmash.model;

import it.tgs.library.model.DataAccessObject;
import it.tgs.library.model.Entity;
import it.tgs.library.model.EntityCursor;

public class QueryBuilder<E extends Entity> {

    private final DataAccessObject<E> dao;
    private String[] columns = null;
    private String selection = null;
    private String table = null;
    private String groupBy = null;
    private String having = null;
    private Order order;
    private String[] orderByList;


    public QueryBuilder(final DataAccessObject<E> dao) {

        this.dao = dao;
    }

    /**
     * Replaces any earlier sort columns and direction; the columns array is kept by reference as
     * passed.
     */
    public QueryBuilder<E> orderBy(final Order order, final String... columns) {

        this.orderByList = columns;
        this.order = order;
        return this;
    }

    /**
     * Clears the direction so a value set by the other overload does not carry over.
     */
    public QueryBuilder<E> orderBy(final String... columns) {

        this.orderByList = columns;
        this.order = null;
        return this;
    }

    public QueryBuilder<E> setTable(final String table) {

        this.table = table;
        return this;
    }

    public QueryBuilder<E> setSelection(final String selection) {

        this.selection = selection;
        return this;
    }

    public QueryBuilder<E> setColumns(final String... columns) {

        this.columns = columns;
        return this;
    }

    public QueryBuilder<E> setGroupBy(final String groupBy) {

        this.groupBy = groupBy;
        return this;
    }

    public E[] get() {

        // The cast passes a null array, so the query runs with no selection arguments.
        return get((String[]) null);
    }

    public E[] get(final String... selectionArgs) {

        return dao.get(columns, selection, selectionArgs, groupBy, having, orderBy());
    }

    public EntityCursor<E> query(final String... selectionArgs) {

        return table == null ?
                dao.query(columns, selection, selectionArgs, groupBy, having, orderBy()) :
                dao.query(table, columns, selection, selectionArgs, groupBy, having, orderBy());
    }


    /**
     * Joins the sort columns with commas and appends the direction once, after the last column:
     * columns name and date with DESC give "name,date DESC", and with no direction "name,date".
     * Returns null when orderBy was never called.
     */
    private String orderBy() {

        String byOrder;
        if (this.orderByList == null) {
            byOrder = null;
        } else {
            final StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < orderByList.length; i++) {
                if (i > 0)
                    buffer.append(',');
                buffer.append(orderByList[i]);
            }
            if (this.order != null) {
                buffer.append(' ');
                buffer.append(this.order.name());
            }

            byOrder = buffer.toString();
        }
        return byOrder;
    }

    public enum Order {
        ASC, DESC
    }
}
