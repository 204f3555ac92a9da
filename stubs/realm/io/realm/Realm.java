// Stand-in for Realm: each model class's records are kept as a JSON file (Gson, fields by
// reflection) in the app's files folder, so they stay across app restarts.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Realm implements Closeable {
    // Dates are kept to the millisecond, so records made within one second still sort in order.
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            out.value(value.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            return new Date(in.nextLong());
        }
    }.nullSafe()).create();

    private static Context context;

    /** Objects written in the running transaction, stored when it ends. */
    private List<RealmObject> pending;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static Realm getDefaultInstance() {
        if (context == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance()");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, load(clazz));
    }

    /** Records read by a query are already detached from the files. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(object);
        }
        return copies;
    }

    /** Runs the transaction and stores what it wrote; if it throws, nothing is stored. */
    public void executeTransaction(Transaction transaction) {
        pending = new ArrayList<>();
        try {
            transaction.execute(this);
            for (RealmObject object : pending) {
                save(object);
            }
        } finally {
            pending = null;
        }
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        insertOrUpdate(object);
        return object;
    }

    /** Adds the object, or replaces the stored one with the same primary key. */
    public void insertOrUpdate(RealmObject object) {
        if (pending == null) {
            throw new IllegalStateException("Writes must be made inside executeTransaction");
        }
        pending.add(object);
    }

    /** Nothing is held open: each query and transaction reads and writes the files itself. */
    @Override
    public void close() {
    }

    private static synchronized <E> void save(E object) {
        Class<E> clazz = (Class<E>) object.getClass();
        List<E> records = load(clazz);
        Field key = primaryKey(clazz);
        int index = -1;
        try {
            for (int i = 0; key != null && index < 0 && i < records.size(); i++) {
                if (Objects.equals(key.get(object), key.get(records.get(i)))) {
                    index = i;
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (index >= 0) {
            records.set(index, object);
        } else {
            records.add(object);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file(clazz)), "UTF-8")) {
            GSON.toJson(records, writer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized <E> List<E> load(Class<E> clazz) {
        File file = file(clazz);
        if (!file.exists()) {
            return new ArrayList<>();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            return GSON.fromJson(reader, TypeToken.getParameterized(ArrayList.class, clazz).getType());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File file(Class<?> clazz) {
        return new File(context.getFilesDir(), clazz.getName() + ".realm.json");
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }
}
