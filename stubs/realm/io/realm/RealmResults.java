// Stand-in for Realm's RealmResults: a read-only list of the records a query found.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final List<E> records;

    RealmResults(List<E> records) {
        this.records = records;
    }

    @Override
    public E get(int index) {
        return records.get(index);
    }

    @Override
    public int size() {
        return records.size();
    }
}
