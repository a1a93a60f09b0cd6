// Stand-in for Realm's query: filters the rows of one class by field name.
package io.realm;

import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final RealmResults<E> rows;

    RealmQuery(RealmResults<E> rows) {
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        rows.removeIf(row -> !Objects.equals(Realm.valueOf(row, fieldName), value));
        return this;
    }

    public RealmResults<E> findAll() {
        return rows;
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
