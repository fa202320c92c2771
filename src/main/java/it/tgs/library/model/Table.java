package it.tgs.library.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 * @param <E> Classe che estende {@link Entity} mappata da questa
 *           {@link Table}
 */
@SuppressWarnings({"ThrowablePrintedToSystemOut", "UnnecessaryUnboxing"})
public class Table<E extends Entity> {

    /**
     * Colonna speciale utilizzata per identificare univocamente
     * una qualsiasi riga della tabella.
     * <br>
     * Controllare che il campo {@code name} sia univoco tra tutte
     * le altre {@link Column}
     */
    public static final Column _ID_COLUMN;

    static {
        // Built from the _id field declared in Entity. If that field is missing, class
        // initialisation of Table fails.
        try {
            Field idField = Entity.class.getDeclaredField("_id");
            _ID_COLUMN = new Column("_id", Column.Type.LONG, idField);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Nome della tabella associata a questo oggetto
     */
    public final String name;

    /**
     * Classe dell'Entity mappata da questa {@link Table}
     */
    public final Class<E> entityClass;

    /**
     * Lista delle {@link Column} mappate in questa tabella
     */
    public final ArrayList<Column> columnList = new ArrayList<>();

    /**
     * Costruttore di una nuova tabella associata alla classe ricevuta come argomento
     *
     * @param entityClass classe che estende {@link Entity}
     */
    protected Table(Class<E> entityClass) {
        this.entityClass = entityClass;
        // recuperiamo il nome della tabella
        Annotation.Table annotationTable = entityClass.getAnnotation(Annotation.Table.class);
        // entityClass must carry Annotation.Table; without it this line throws a
        // NullPointerException. getTable checks for the annotation before calling.
        name = annotationTable.name();
        Log.d("Table.Table", "name = " + name);
        // scansioniamo i campi della classe e delle superclassi Entity con @Column
        Class<? extends Entity> workingClass = entityClass;
        Log.d("Table.Table", "======= workingClass = " + workingClass);
        // The walk goes up the hierarchy while the class is still an Entity, so Entity's own
        // fields are scanned too. Columns appear subclass first.
        do {
            Field[] fields = workingClass.getDeclaredFields();
            for (Field field : fields) {
                Log.d("Table.Table", "field = " + field);
                Annotation.Column columnAnnotation = field.getAnnotation(Annotation.Column.class);
                if (columnAnnotation != null) {
                    String name = columnAnnotation.name();
                    Column.Type type = columnAnnotation.type();
                    Column column = new Column(name, type, field);
                    columnList.add(column);
                }
            }
            workingClass = (Class<? extends Entity>) workingClass.getSuperclass();
            Log.d("Table.Table", "workingClass = " + workingClass);
        } while(Entity.class.isAssignableFrom(workingClass));
    }

    /**
     * Callback di creazione della tabella
     * @param database database in cui viene creata questa tabella
     * @param isIDPrimaryKey crea la PRIMARY KEY sulla colonna {@link #_ID_COLUMN}
     */
    public void onCreate(SQLiteDatabase database, boolean isIDPrimaryKey) {
        StringBuilder statement = new StringBuilder();
        statement.append("CREATE TABLE ").append(name);
        statement.append('(');
        // _id is always the first column. For a table "book" with one STRING column "title" and
        // the flag set, the statement is CREATE TABLE book(_id INTEGER PRIMARY KEY,title STRING).
        statement.append("_id INTEGER ");
        if(isIDPrimaryKey) statement.append("PRIMARY KEY");
        for(Column column : columnList) {
            // The Column.Type enum name is used as the SQL type name, and SQLite derives column
            // affinity from that name.
            statement.append(',').append(column.name).append(' ').append(column.type.name());
        }
        statement.append(')');
        Log.d("DynamicTable.makeCreateStatement", "statement = " + statement);
        // No IF NOT EXISTS is used, so calling this on an existing table throws.
        database.execSQL(statement.toString());
    }

    // Called only for entities that already existed at oldVersion. Subclasses add their schema
    // changes here, typically with addColumn.
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // da implementare nelle sottoclassi
    }

    public void addColumn(SQLiteDatabase database, String columnName, int defaultValue) {
        // columnName must match a mapped column, otherwise the null result causes a
        // NullPointerException below.
        Column column = getColumnByName(columnName);
        StringBuilder statement = new StringBuilder();
        statement.append("ALTER TABLE ").append(name).append(" ADD COLUMN ");
        statement.append(' ').append(column.name).append(' ').append(column.type.name()).append(" DEFAULT ").append(defaultValue);
        database.execSQL(statement.toString());
    }

    public void addColumn(SQLiteDatabase database, String columnName, String defaultStr) {
        Column column = getColumnByName(columnName);
        StringBuilder statement = new StringBuilder();
        statement.append("ALTER TABLE ").append(name).append(" ADD COLUMN ");
        // gli apici nel valore di default vanno raddoppiati per il letterale SQL
        statement.append(' ').append(column.name).append(' ').append(column.type.name()).append(" DEFAULT ").append('\'').append(String.valueOf(defaultStr).replace("'", "''")).append('\'');
        database.execSQL(statement.toString());
    }

    public void addColumn(SQLiteDatabase database, String columnName) {
        Column column = getColumnByName(columnName);
        StringBuilder statement = new StringBuilder();
        statement.append("ALTER TABLE ").append(name).append(" ADD COLUMN ");
        statement.append(' ').append(column.name).append(' ').append(column.type.name());
        database.execSQL(statement.toString());
    }

    /**
     * @param columnName nome della colonna cercata
     * @return la {@link Column} con il nome indicato, {@code null} se assente
     */
    protected Column getColumnByName(String columnName) {
        for(int cc=0; cc<columnList.size(); cc++) {
            Column column = columnList.get(cc);
            if(column.name.equals(columnName)) {
                return column;
            }
        }
        return null;
    }

    protected ContentValues toContentValues(E entity) {
        ContentValues cv = new ContentValues();
        // ID è il primo valore da prendere in considerazione
        Long _id = entity.get_id();
        if(_id!=null) cv.put(_ID_COLUMN.name, _id);
        // iteriamo sulle altre colonne
        for (Column column : columnList) {
            Field field = column.field;
            boolean wasAccessible = field.isAccessible();
            field.setAccessible(true);

            Object value;
            try {
                value = field.get(entity);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            if(value==null) {
                cv.putNull(column.name);
            } else {
                switch (column.type) {
                    case ENUM:
                        // Enums are stored by constant name, so renaming a constant makes existing
                        // rows unreadable by Enum.valueOf in parse.
                        String enumString = ((Enum) value).name();
                        cv.put(column.name, enumString);
                        break;

                    case STRING:
                        // Each cast must match the field's Java type for its declared Column.Type,
                        // otherwise a ClassCastException is thrown.
                        cv.put(column.name, (String) value);
                        break;

                    case INTEGER:
                        cv.put(column.name, (Integer) value);
                        break;

                    case LONG:
                        cv.put(column.name, (Long) value);
                        break;

                    case BOOLEAN:
                        cv.put(column.name, (Boolean) value);
                        break;

                    case CUSTOM:
                        setCustomValue(cv, column, value);
                        break;

                    default:
                        throw new RuntimeException("Tipo non supportato " + column.type);

                }
            }

            field.setAccessible(wasAccessible);
        }

        return cv;
    }

    /**
     * Mapping di campi alternativi tra l'entità e le colonne
     *
     * @param contentValues contengono i dati da inserire nel database
     * @param column colonna da mappare tramite altro tipo
     * @param value valore di cui recuperare l'informazione da inserire nel database
     */
    @SuppressWarnings("UnusedParameters")
    protected void setCustomValue(ContentValues contentValues, Column column, Object value) {
        // Any CUSTOM column requires a subclass to override this method and getCustomValue.
        throw new UnsupportedOperationException();
    }

    /**
     * Restituisce l'oggetto inserito per mezzo della funzione
     * {@link #setCustomValue(android.content.ContentValues, Column, Object)}
     * dal database
     *
     * @param cursor cursore da cui leggere il valore
     * @param column colonna da mappare con altro tipo
     * @param columnIndex indice della colonna nel cursore
     * @return oggetto da inserire nel campo collegato alla colonna
     */
    @SuppressWarnings("UnusedParameters")
    protected Object getCustomValue(Cursor cursor, Column column, int columnIndex) {
        throw new UnsupportedOperationException();
    }

    public EntityCursor<E> newEntityCursor(Cursor cursor) {
        return new SimpleEntityCursor<E>(cursor, entityClass);
    }

    private class SimpleEntityCursor<E extends Entity> extends EntityCursor<E> {

        /**
         * Column indices are resolved once per cursor. Columns missing from the cursor are
         * skipped, so their fields keep whatever value the entity already had.
         */
        private final HashMap<Column,Integer> indexMap = new HashMap<Column, Integer>();

        private SimpleEntityCursor(Cursor cursor, Class<E> entityClass) {
            super(cursor, entityClass);
            // indice della colonna _id
            if(_ID_COLUMN_INDEX>=0) {
                indexMap.put(_ID_COLUMN, _ID_COLUMN_INDEX);
            }
            // indici delle colonne mappate presenti nel cursore
            for (Column column : Table.this.columnList) {
                int columnIndex = cursor.getColumnIndex(column.name);
                if(columnIndex>=0) {
                    indexMap.put(column, columnIndex);
                }
            }
        }

        @Override
        protected E parse(E entity) {
            Set<Map.Entry<Column,Integer>> entrySet = indexMap.entrySet();
            for(Map.Entry<Column,Integer> entry : entrySet) {
                Column column = entry.getKey();
                Integer columnIndex = entry.getValue();
                // prendiamo l'informazione
                Column.Type type = column.type;
                Field field = column.field;
                boolean wasAccessible = field.isAccessible();
                field.setAccessible(true);

                Object value = null;
                // A SQL NULL leaves value null. Setting null on a primitive field makes Field.set
                // throw.
                if(!cursor.isNull(columnIndex)) {
                    switch (type) {
                        case LONG:
                            value = cursor.getLong(columnIndex);
                            break;

                        case ENUM:
                            String enumString = cursor.getString(columnIndex);
                            Class enumClass = field.getType();
                            value = Enum.valueOf(enumClass, enumString);
                            break;

                        case STRING:
                            value = cursor.getString(columnIndex);
                            break;

                        case INTEGER:
                            value = cursor.getInt(columnIndex);
                            break;

                        case BOOLEAN:
                            // Any non-zero integer reads as true, matching the 1 or 0 that
                            // ContentValues writes for a Boolean.
                            value = cursor.getInt(columnIndex) != 0;
                            break;

                        case CUSTOM:
                            value = Table.this.getCustomValue(cursor, column, columnIndex);
                            break;

                        default:
                            throw new RuntimeException("Tipo non supportato " + type);
                    }
                }

                try {
                    field.set(entity, value);
                } catch (IllegalAccessException e) {
                    Log.d("SimpleEntityCursor.parse", "IllegalAccessException = " + e);
                    Log.e("SimpleEntityCursor.parse", "column = " + column);
                    Log.e("SimpleEntityCursor.parse", "field = " + field);
                    Log.e("SimpleEntityCursor.parse", "entry = " + entry);
                    Log.e("SimpleEntityCursor.parse", "value = " + value);
                    throw new RuntimeException(e);
                }

                field.setAccessible(wasAccessible);
            }
            return entity;
        }

        @Override
        public void setExtras(Bundle bundle) {
            // this is no-op
        }
    }
}
