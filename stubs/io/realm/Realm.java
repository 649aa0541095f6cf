// Stand-in for Realm Java (its native library cannot load on the JVM): an in-memory object store with the members the app calls.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    /** Stored rows by model class; shared by every instance, as one Realm file is. */
    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static RealmConfiguration defaultConfiguration;

    private boolean closed;
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    /**
     * Only null is checked here; Realm's init also loads its native library and sets a default
     * configuration.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * New on every call: init is not required and the stored configuration goes unused; Realm
     * throws when init has not run and caches instances per thread.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void close() {
        if (inTransaction) {
            commitTransaction();
        }
        closed = true;
    }

    /**
     * Only closing is checked here; Realm also rejects use from a thread other than the one that
     * opened the instance.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /**
     * A second call inside a transaction is not rejected here, unlike Realm, which throws
     * IllegalStateException.
     */
    public void beginTransaction() {
        checkOpen();
        WRITE_LOCK.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        WRITE_LOCK.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // The commit runs even when execute throws, unlike Realm, which cancels the
            // transaction in that case.
            commitTransaction();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        // A snapshot of the rows at this call, unlike Realm's live results.
        return new RealmQuery<>(rows(clazz));
    }

    @SuppressWarnings("unchecked")
    private static <E> List<E> rows(Class<E> clazz) {
        synchronized (STORE) {
            List<Object> rows = STORE.get(clazz);
            return rows == null ? new ArrayList<E>() : new ArrayList<>((List<E>) rows);
        }
    }

    /** Stores a copy of the object, replacing the row with the same primary key when the class has one. */
    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        store(copy(object), true);
    }

    /** Stores a copy of the object and returns that stored copy. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        E stored = copy(object);
        store(stored, false);
        return stored;
    }

    private static void store(Object object, boolean update) {
        Field key = primaryKey(object.getClass());
        synchronized (STORE) {
            List<Object> rows = STORE.get(object.getClass());
            if (rows == null) {
                rows = new ArrayList<>();
                STORE.put(object.getClass(), rows);
            }
            if (key != null) {
                Object id = valueOf(object, key.getName());
                for (int i = 0; i < rows.size(); i++) {
                    Object row = rows.get(i);
                    if (id != null && id.equals(valueOf(row, key.getName()))) {
                        if (!update) {
                            // Realm throws RealmPrimaryKeyConstraintException for a duplicate key
                            // here.
                            throw new IllegalArgumentException("Primary key value already exists: " + id);
                        }
                        rows.set(i, object);
                        return;
                    }
                }
            }
            rows.add(object);
        }
    }

    /**
     * Any object is copied here; Realm throws IllegalArgumentException for objects it does not
     * manage.
     */
    public <E extends RealmModel> E copyFromRealm(E object) {
        checkOpen();
        return copy(object);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object));
        }
        return copies;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object valueOf(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "'");
    }

    /** A deep copy: model fields and collections of models are copied too. */
    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        if (object == null) {
            return null;
        }
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            for (Field field : fields(object.getClass())) {
                field.set(copy, copyValue(field.get(object)));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copyValue(Object value) {
        if (value instanceof RealmModel) {
            return copy(value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(copyValue(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), copyValue(entry.getValue()));
            }
            return map;
        }
        return value;
    }
}
