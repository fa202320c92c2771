package it.tgs.library.model;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Cursore che costruisce un'{@link Entity} dalla riga corrente.
 *
 * @param <E> classe dell'entita' letta
 */
public abstract class EntityCursor<E extends Entity> extends CursorWrapper {

    protected final Cursor cursor;

    /**
     * Indice della colonna {@code _id} nel cursore, -1 se la proiezione non la contiene
     */
    protected final int _ID_COLUMN_INDEX;

    private final Class<E> entityClass;

    protected EntityCursor(Cursor cursor, Class<E> entityClass) {
        super(cursor);
        this.cursor = cursor;
        this.entityClass = entityClass;
        this._ID_COLUMN_INDEX = cursor.getColumnIndex(Table._ID_COLUMN.name);
    }

    public Class<E> getEntityClass() {
        return entityClass;
    }

    /**
     * @return una nuova entita' con i valori della riga corrente
     */
    public E getEntity() {
        try {
            return parse(entityClass.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copia nell'entita' i valori della riga corrente
     */
    protected abstract E parse(E entity);
}
