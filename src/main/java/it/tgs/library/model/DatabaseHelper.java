package it.tgs.library.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Base helper that creates and upgrades one table per registered entity class, and caches one
 * Table and one DAO per class for each helper instance.
 */
@SuppressWarnings({"unchecked"})
public abstract class DatabaseHelper extends SQLiteOpenHelper {

    // Registration record: the entity class plus whether its _id column becomes the PRIMARY KEY
    // when the table is created.
    public static class ClassEntity<E> {
        /**
         * Classe che estende Entity
         */
        public Class<E> entityClass;

        /**
         * Se {@code true} allora la PRIMARY KEY della tabella viene creata
         * sulla colonna {@link Table#_ID_COLUMN} altrimenti la PRIMARY KEY
         * non viene creata
         */
        public boolean isIDPrimaryKey;

        public ClassEntity(Class<E> entityClass, boolean isIDPrimaryKey) {
            this.entityClass = entityClass;
            this.isIDPrimaryKey = isIDPrimaryKey;
        }
    }

    /**
     * Mappa di tutte le Entity registrate
     */
    private static HashMap<Class, ClassEntity> entityMap = new HashMap<Class, ClassEntity>();

    /**
     * Database SQLite aperto in scrittura
     */
    protected SQLiteDatabase database;

    /**
     * Mappa tra le classi Entity e le relative tabelle
     */
    private HashMap<Class, Table> tableMap = new HashMap<Class, Table>();

    /**
     * Mappa tra le classi Entity e i relativi DAO
     */
    private HashMap<Class, DataAccessObject> daoMap = new HashMap<Class, DataAccessObject>();

    /**
     *  contesto passato nel costruttore
     */
    protected Context context;

    protected DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        this.context = context;
    }

    /**
     * Registra i dati riguardanti una particolare {@link Entity}.
     * Quando questa classe chiamerà le callback {@link #onCreate(SQLiteDatabase)} e
     * {@link #onUpgrade(SQLiteDatabase, int, int)} verrà usata l'informazione qui
     * mappata
     * @param entityClass una classe che estenda {@link Entity}
     * @return {@code true} se l'operazione ha funzionato, {@code false} se l'{@link Entity}
     * era già stata mappata
     */
    public static <E extends Entity> boolean registerEntity(ClassEntity<E> entityClass) {
        Log.d("DatabaseHelper.registerEntity", "entityClass = " + entityClass);
        // put replaces any earlier record, so registering a class twice returns false but still
        // overwrites its isIDPrimaryKey flag. The map is static, so registration must happen
        // before the first onCreate or onUpgrade of any helper.
        return entityMap.put(entityClass.entityClass, entityClass) == null;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d("DatabaseHelper.onCreate", "sqLiteDatabase = " + sqLiteDatabase);
        // HashMap iteration order is unspecified, so tables are not created in registration order.
        // No table may rely on another being created first.
        for(Map.Entry<Class, ClassEntity> entry : entityMap.entrySet()) {
            Log.d("DatabaseHelper.onCreate", "entry.Key = " + entry.getKey());
            Log.d("DatabaseHelper.onCreate", "entry.Value = " + entry.getValue());
            // getTable repeats the registration check, so every class in entityMap must also carry
            // Annotation.Table, or creation fails here.
            getTable(entry.getValue().entityClass).onCreate(sqLiteDatabase, entry.getValue().isIDPrimaryKey);
        }
        // callback
        onPostCreate(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.d("DatabaseHelper.onUpgrade", oldVersion + " -> " + newVersion);

        // SQLiteOpenHelper runs onUpgrade inside a transaction. An exception thrown for one entity
        // therefore rolls back the tables already handled in this loop.
        for(Map.Entry<Class, ClassEntity> entry : entityMap.entrySet()) {
            Annotation.Table annotation = (Annotation.Table) entry.getKey().getAnnotation(
                    Annotation.Table.class);
            if(annotation==null) throw new IllegalArgumentException(
                    "La classe " + entry.getKey() + " non ha l'Annotation.Table");
            // Example with oldVersion 2 and newVersion 4. fromVersion 3 means the table is new and
            // gets created. fromVersion 2 or lower means it already existed and is upgraded.
            // fromVersion 5 is rejected.
            int fromVersion = annotation.fromVersion();
            if(newVersion<fromVersion) throw new IllegalArgumentException("La versione di " +
                    entry.getKey() + " è posteriore a quella del DB");
            // An entity whose fromVersion equals oldVersion already has its table, so it takes the
            // upgrade branch.
            if(oldVersion<fromVersion) {
                Log.d("DatabaseHelper.onUpgrade", "Create entity = " + entry.getKey());
                getTable(entry.getKey()).onCreate(sqLiteDatabase, entry.getValue().isIDPrimaryKey);
            } else {
                Log.d("DatabaseHelper.onUpgrade", "Upgrade entity = " + entry.getKey());
                getTable(entry.getKey()).onUpgrade(sqLiteDatabase, oldVersion, newVersion);
            }
        }
        // callback
        onPostUpdate(sqLiteDatabase, oldVersion, newVersion);

    }

    /**
     * Restituisce il database di SQLite associato a questo helper,
     * riaprendolo in scrittura se non è ancora aperto o è stato chiuso
     * @return SQLiteDatabase
     */
    public SQLiteDatabase database() {
        // A closed instance is not reused. The helper is closed first so getWritableDatabase hands
        // back a fresh connection, and failures of that close are ignored on purpose.
        if(database==null || !database.isOpen()) {
            try {
                super.close();
            } catch (Exception ignored){}
            database = getWritableDatabase();
        }
        return database;
    }

    @Override
    public synchronized void close() {
        Log.d("DatabaseHelper.close", "ENTRY");
        // Clearing the field makes the next database() call reopen the connection.
        super.close();
        database = null;
    }

    /**
     * Restituisce un oggetto {@link Table} atto a mappare la classe {@link Entity} ricevuta
     * @param entityClass Classe che estende {@link Entity}
     * @return un oggetto {@link Table}
     */
    public <T extends Entity> Table<T> getTable(Class<T> entityClass) {
        // Only registered classes are accepted, even when the annotation is present.
        if(!entityMap.containsKey(entityClass)) throw new IllegalArgumentException(
                "Classe " + entityClass + " non registrata come Entity");
        Table<T> table = tableMap.get(entityClass);
        if(table==null) {
            Annotation.Table annot = entityClass.getAnnotation(Annotation.Table.class);
            if(annot==null) throw new IllegalArgumentException(
                    "La classe " + entityClass + " non ha l'Annotation.Table");
            // tableClass must declare a constructor taking a single Class argument. Any reflection
            // failure is rethrown wrapped in a RuntimeException.
            Class<?> tcClass = annot.tableClass();
            try {
                Constructor<?> cc = tcClass.getDeclaredConstructor(Class.class);
                cc.setAccessible(true);
                table = (Table<T>) cc.newInstance(entityClass);
                cc.setAccessible(false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Cached per helper instance, so each class is built by reflection once per helper.
            tableMap.put(entityClass, table);
        }
        return table;
    }

    /**
     * Ritorna un oggetto {@link DataAccessObject} associato alla classe
     * ricevuta
     * @param entityClass Classe che estende {@link Entity}
     * @param <T> Entity
     * @return un oggetto {@link DataAccessObject} associato alla classe ricevuta
     */
    @SuppressWarnings({"JavaReflectionMemberAccess", "ThrowablePrintedToSystemOut"})
    public <T extends Entity> DataAccessObject<T> getDAO(Class<T> entityClass) {
        Log.d("DatabaseHelper.getDAO", "entityClass = " + entityClass);
        if(!entityMap.containsKey(entityClass)) throw new IllegalArgumentException(
                "Classe " + entityClass + " non registrata come Entity");
        // Constructor preference: (DatabaseHelper, Class) first, then (DatabaseHelper). If neither
        // exists, every declared constructor is logged before failing.
        DataAccessObject<T> dao = daoMap.get(entityClass);
        if(dao==null) {
            Annotation.Table annotationTable = entityClass.getAnnotation(Annotation.Table.class);
            Log.d("DatabaseHelper.getDAO", "annotationTable = " + annotationTable);
            if(annotationTable==null) throw new IllegalArgumentException(
                    "La classe " + entityClass + " non ha l'Annotation.Table");
            Class<?> daoClass = annotationTable.daoClass();
            Log.d("DatabaseHelper.getDAO", "daoClass = " + daoClass);
            try {
                //  Constructor(DatabaseHelper, Class<E>)
                try {
                    Constructor<?> constructor = daoClass.getDeclaredConstructor(DatabaseHelper.class, Class.class);
                    Log.d("DatabaseHelper.getDAO", "constructor = " + constructor);
                    constructor.setAccessible(true);
                    // A constructor that exists but throws is not a NoSuchMethodException. It
                    // escapes to the outer catch and skips the fallback.
                    dao = (DataAccessObject<T>)constructor.newInstance(this, entityClass);
                } catch(NoSuchMethodException e) {
                    Log.d("DatabaseHelper.getDAO", "Constructor(DatabaseHelper,Class<E>) Not available. " + e);
                }
                //  Constructor(DatabaseHelper)
                if(dao == null) {
                    try {
                        Constructor<?> constructor = daoClass.getDeclaredConstructor(DatabaseHelper.class);
                        Log.d("DatabaseHelper.getDAO", "constructor = " + constructor);
                        constructor.setAccessible(true);
                        dao = (DataAccessObject<T>) constructor.newInstance(this);
                        constructor.setAccessible(false);
                    } catch(NoSuchMethodException e) {
                        Log.d("DatabaseHelper.getDAO", "Constructor(DatabaseHelper) Not available. " + e);
                    }
                }
                //  nessun costruttore utilizzabile: log dei costruttori disponibili ed errore
                if(dao == null) {
                    Constructor<?>[] allConstructors = daoClass.getDeclaredConstructors();
                    Log.d("DatabaseHelper.getDAO", "constructors = " + allConstructors.length);
                    for (int cc = 0; cc < allConstructors.length; cc++) {
                        Constructor<?> constructor = allConstructors[cc];
                        Log.d("DatabaseHelper.getDAO", "constructor = " + constructor);
                        Class<?>[] parameterTypes = constructor.getParameterTypes();
                        Log.d("DatabaseHelper.getDAO", "parameterTypes = " + parameterTypes.length);
                        for (int pt = 0; pt < parameterTypes.length; pt++) {
                            Class<?> parameterType = parameterTypes[pt];
                            Log.d("DatabaseHelper.getDAO", "parameterType = " + parameterType);
                        }
                    }
                    throw new RuntimeException("Impossibile istanziare il DAO " + daoClass);
                }
            } catch (Exception e) {
                // The "no usable constructor" RuntimeException raised above is caught here too and
                // wrapped a second time.
                throw new RuntimeException(e);
            }
            daoMap.put(entityClass, dao);
        }
        return dao;
    }

    // Each wrapper goes through database(), so beginTransaction and endTransaction must be paired
    // on the same open connection. A close between them loses that pairing.
    public void beginTransaction() {
        database().beginTransaction();
    }

    public void endTransaction() {
        database().endTransaction();
    }

    public void setTransactionSuccessful() {
        database().setTransactionSuccessful();
    }

    public void beginTransactionWithListener(SQLiteTransactionListener transactionListener) {
        database().beginTransactionWithListener(transactionListener);
    }

    public boolean inTransaction() {
        return database().inTransaction();
    }

    /**
     * Aggiunge speciali operazioni post creazione del database
     * @param sqLiteDatabase database creato
     */
    public abstract void onPostCreate(SQLiteDatabase sqLiteDatabase);

    /**
     * Aggiunge speciali operazioni post aggiornamento del database
     * @param sqLiteDatabase database aggiornato
     * @param oldVersion versione precedente
     * @param newVersion versione da aggiornare
     */
    public abstract void onPostUpdate(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion);

}
