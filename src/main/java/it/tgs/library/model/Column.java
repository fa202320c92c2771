package it.tgs.library.model;

import java.lang.reflect.Field;

/**
 * Colonna di una {@link Table}, legata al campo dell'{@link Entity} che ne contiene il valore.
 */
public class Column {

    /**
     * Tipi di colonna; il nome della costante e' usato come tipo SQL.
     */
    public enum Type {
        DEFAULT, BOOLEAN, INTEGER, LONG, STRING, ENUM, CUSTOM
    }

    public final String name;
    public final Type type;
    public final Field field;

    /**
     * {@link Annotation.Column#DEFAULT_NAME} takes the field's name, {@link Type#DEFAULT} the
     * type that matches the field's Java type.
     */
    public Column(String name, Type type, Field field) {
        this.field = field;
        this.name = Annotation.Column.DEFAULT_NAME.equals(name) ? field.getName() : name;
        this.type = type == Type.DEFAULT ? typeOf(field.getType()) : type;
    }

    private static Type typeOf(Class<?> cls) {
        if (cls == String.class) return Type.STRING;
        if (cls == int.class || cls == Integer.class) return Type.INTEGER;
        if (cls == long.class || cls == Long.class) return Type.LONG;
        if (cls == boolean.class || cls == Boolean.class) return Type.BOOLEAN;
        if (cls.isEnum()) return Type.ENUM;
        return Type.CUSTOM;
    }

    @Override
    public String toString() {
        return "Column{name=" + name + ", type=" + type + ", field=" + field.getName() + "}";
    }
}
