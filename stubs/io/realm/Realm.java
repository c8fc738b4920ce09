// In-memory stand-in of the Realm runtime for the JVM: one process-wide store per configuration name, holding the live objects.
// cancelTransaction undoes the objects created and deleted in the transaction, not field changes.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private static final Map<String, Map<Class<?>, List<RealmObject>>> STORES = new HashMap<>();
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "realm-async");
        t.setDaemon(true);
        return t;
    });
    /** The Realm in a write transaction on this thread: deletions through any instance are undone with it. */
    private static final ThreadLocal<Realm> WRITER = new ThreadLocal<>();
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final Map<Class<?>, List<RealmObject>> store;
    private List<RealmObject> added;
    private List<RealmObject> removed;

    /**
     * Each call makes a new instance over the one shared store for the configuration name, where
     * Realm caches and reference-counts an instance per thread and configuration; this stub makes
     * no thread checks.
     */
    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        synchronized (STORES) {
            Map<Class<?>, List<RealmObject>> s = STORES.get(configuration.name);
            if (s == null) {
                s = new HashMap<>();
                STORES.put(configuration.name, s);
            }
            store = s;
        }
    }

    public static synchronized void init(Context context) {
        if (defaultConfiguration == null)
            defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Without a configuration from init or setDefaultConfiguration, this stub fails with a
     * NullPointerException in the constructor, where Realm throws an IllegalStateException.
     */
    public static synchronized Realm getDefaultInstance() {
        return new Realm(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public void close() {
        if (isInTransaction())
            cancelTransaction();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(final Class<E> clazz) {
        return new RealmQuery<>(this, () -> {
            synchronized (store) {
                return new ArrayList<>((List<E>) rows(clazz));
            }
        });
    }

    /**
     * A second call inside a transaction silently restarts the undo lists, where Realm throws an
     * IllegalStateException for a nested write transaction.
     */
    public void beginTransaction() {
        added = new ArrayList<>();
        removed = new ArrayList<>();
        WRITER.set(this);
    }

    public void commitTransaction() {
        added = null;
        removed = null;
        WRITER.remove();
    }

    public void cancelTransaction() {
        synchronized (store) {
            for (RealmObject o : added)
                rows(o.getClass()).remove(o);
            for (RealmObject o : removed)
                rows(o.getClass()).add(o);
        }
        commitTransaction();
    }

    public boolean isInTransaction() {
        return added != null;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction())
                cancelTransaction();
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    /** Runs the transaction on a background thread, then calls back on the main looper. */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        // The callbacks go to the main looper, where Realm posts them to the looper of the thread
        // that made the call.
        ASYNC.execute(() -> {
            try {
                new Realm(configuration).executeTransaction(transaction);
            } catch (Throwable e) {
                onMain(() -> {
                    if (onError == null)
                        throw new RealmException("Async transaction failed", e);
                    onError.onError(e);
                });
                return;
            }
            if (onSuccess != null)
                onMain(onSuccess::onSuccess);
        });
    }

    /**
     * Neither createObject here checks that a write transaction is open, which Realm requires, and
     * this one also accepts a class that has a primary key, which Realm rejects.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object = newObject(clazz);
        synchronized (store) {
            add(object);
        }
        return object;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = newObject(clazz);
        Field key = null;
        for (Field f : clazz.getDeclaredFields())
            if (f.isAnnotationPresent(PrimaryKey.class))
                key = f;
        key.setAccessible(true);
        try {
            synchronized (store) {
                for (RealmObject o : rows(clazz))
                    if (Objects.equals(key.get(o), primaryKeyValue))
                        throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + primaryKeyValue + " .");
                key.set(object, primaryKeyValue);
                add(object);
            }
        } catch (IllegalAccessException e) {
            throw new RealmException(e.getMessage(), e);
        }
        return object;
    }

    void remove(RealmObject object) {
        synchronized (store) {
            Realm writer = WRITER.get();
            if (rows(object.getClass()).remove(object) && writer != null && writer.store == store)
                writer.removed.add(object);
        }
    }

    private void add(RealmObject object) {
        rows(object.getClass()).add(object);
        object.realm = this;
        if (added != null)
            added.add(object);
    }

    private List<RealmObject> rows(Class<?> clazz) {
        List<RealmObject> list = store.get(clazz);
        if (list == null) {
            list = new ArrayList<>();
            store.put(clazz, list);
        }
        return list;
    }

    /** A managed object starts with empty lists, as Realm gives it. */
    private static <E extends RealmObject> E newObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field f : clazz.getDeclaredFields()) {
                f.setAccessible(true);
                if (f.getType() == RealmList.class && f.get(object) == null)
                    f.set(object, new RealmList<>());
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create " + clazz.getSimpleName(), e);
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object value(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.getMessage(), e);
        }
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
