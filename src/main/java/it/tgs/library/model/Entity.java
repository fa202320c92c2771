package it.tgs.library.model;

/**
 * Base class of every object mapped on a {@link Table}.
 * <br>
 * The {@code _id} field is read by {@link Table} through reflection and is mapped on
 * {@link Table#_ID_COLUMN}: it carries no {@link Annotation.Column}.
 */
public abstract class Entity {

    /**
     * Identificativo univoco della riga, {@code null} finche' l'entita' non e' salvata
     */
    protected Long _id;

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }
}
