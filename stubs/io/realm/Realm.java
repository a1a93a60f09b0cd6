// Stand-in for Realm: an in-memory store of rows, kept from Realm.init for as long as the process.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static Map<Class<?>, List<RealmObject>> rows;

    public static void init(Context context) {
        rows = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        if (rows == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm();
    }

    /**
     * No write transaction is needed here, unlike Realm, which throws without one.
     */
    public void insert(RealmObject object) {
        rows.computeIfAbsent(object.getClass(), type -> new ArrayList<>()).add(object);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        RealmResults<E> all = new RealmResults<>();
        for (RealmObject row : rows.getOrDefault(clazz, new ArrayList<>())) {
            all.add(clazz.cast(row));
        }
        return new RealmQuery<>(all);
    }

    /**
     * Does nothing here; in Realm, objects of a closed instance become unusable.
     */
    public void close() {
    }

    static Object valueOf(Object row, String fieldName) {
        try {
            Field field = row.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + row.getClass(), e);
        }
    }
}
