// Stand-in for Realm's query results: a list that sorts by field name.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Can be changed here, whereas Realm's own results reject add and remove.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>();
        sorted.addAll(this);
        Comparator<E> byField = Comparator.comparing(row -> (Comparable<Object>) Realm.valueOf(row, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        sorted.sort(sortOrder == Sort.ASCENDING ? byField : byField.reversed());
        return sorted;
    }
}
