package it.tgs.facesmash.model;

import it.tgs.library.model.Annotation;
import it.tgs.library.model.Column;
import it.tgs.library.model.Entity;

/**
 * A tag of the mask catalogue, kept as the vocabulary of the mask search.
 */
@Annotation.Table(fromVersion = 1, name = "suggestion", daoClass = SuggestionDAO.class)
public class SuggestionEntity extends Entity {

    @Annotation.Column(name = "text", type = Column.Type.STRING)
    private String text;

    public SuggestionEntity() {
    }

    public SuggestionEntity(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
