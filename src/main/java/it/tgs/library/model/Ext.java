package it.tgs.library.model;

import java.io.Serializable;

/**
 * Classe wrapper serializzabile per il campo data,
 * di tipo {@code D}
 *
 * @param <D> Tipo di dato da tipizzare
 */
public class Ext<D> implements Serializable {

    /**
     * Informazione contenuta nel wrapper
     */
    public final D data;

    /**
     * Creatore della classe Wrapper
     *
     * @param data tipo dati tipizzato
     */
    public Ext(final D data) {
        // Serializing the wrapper only succeeds when the wrapped value is itself serializable.
        this.data = data;
    }

}
