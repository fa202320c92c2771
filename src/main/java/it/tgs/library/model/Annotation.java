/*
 * Declares two annotations with RUNTIME retention, so they can be read by reflection: Table marks
 * an entity type with its table name, the version it starts from and the table and DAO classes to
 * use, and Column marks a field.
 */
package it.tgs.library.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Annotation {


    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Table {
        String name();

        int  fromVersion();

        Class  tableClass() default it.tgs.library.model.Table.class;

        Class  daoClass() default DataAccessObject.class;
    }

    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Column {

        // A sentinel string stands in for "no name given", because an annotation member cannot
        // default to null.
        public static final String DEFAULT_NAME = "DEFAULT_NAME";
        String name() default DEFAULT_NAME;
        it.tgs.library.model.Column.Type type() default it.tgs.library.model.Column.Type.DEFAULT;
    }


}
