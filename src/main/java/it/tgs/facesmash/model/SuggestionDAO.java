/*
 * Data access for SuggestionEntity rows, with a shortcut that wraps a text string in a new entity
 * and inserts it.
 */
package it.tgs.facesmash.model;

import it.tgs.library.model.DataAccessObject;
import it.tgs.library.model.DatabaseHelper;

public class SuggestionDAO extends DataAccessObject<SuggestionEntity> {

    public SuggestionDAO(final DatabaseHelper databaseHelper) {

        super(databaseHelper, SuggestionEntity.class);
    }

    public void insert(final String text) {

        insert(new SuggestionEntity(text));
    }

}
