// Stand-in for Realm Java (its native library cannot load on the JVM): the rows a query found.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(final String fieldName, final Sort sortOrder) {
        List<E> sorted = new ArrayList<>(rows);
        Comparator<E> byField = new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                Comparable x = (Comparable) Realm.valueOf(a, fieldName);
                Comparable y = (Comparable) Realm.valueOf(b, fieldName);
                if (x == null || y == null) {
                    return x == y ? 0 : x == null ? -1 : 1;
                }
                return x.compareTo(y);
            }
        };
        Collections.sort(sorted, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(byField) : byField);
        // The sorted copy is fixed and does not follow later changes to the stored rows, unlike
        // Realm, whose sorted RealmResults stay live.
        return new RealmResults<>(sorted);
    }
}
