// Stand-in for Realm's RealmQuery: all stored records of one model class, sorted by a named field.
package io.realm;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E> {
    private final Class<E> clazz;
    private final List<E> records;

    RealmQuery(Class<E> clazz, List<E> records) {
        this.clazz = clazz;
        this.records = records;
    }

    /** Sorts by the field's natural order (Comparable values, nulls first when ascending). */
    public RealmQuery<E> sort(String fieldName, final Sort sortOrder) {
        final Field field = field(fieldName);
        Collections.sort(records, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                try {
                    Comparable x = (Comparable) field.get(a);
                    Comparable y = (Comparable) field.get(b);
                    int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                    return sortOrder == Sort.DESCENDING ? -order : order;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(records);
    }

    private Field field(String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // looked up in the superclass next
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + clazz.getName());
    }
}
