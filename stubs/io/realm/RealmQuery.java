// Stand-in for Realm Java (its native library cannot load on the JVM): a filter over the stored rows of one class.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E> {
    private final List<E> rows;

    RealmQuery(List<E> rows) {
        this.rows = rows;
    }

    private interface Test {
        boolean matches(Object value);
    }

    private RealmQuery<E> filter(String fieldName, Test test) {
        List<E> kept = new ArrayList<>();
        for (E row : rows) {
            if (test.matches(Realm.valueOf(row, fieldName))) {
                kept.add(row);
            }
        }
        // Each filter returns a new query over the rows it kept at that moment. Realm Java instead
        // adds the condition to the same query and returns that query.
        return new RealmQuery<>(kept);
    }

    private RealmQuery<E> equal(String fieldName, final Object value) {
        return filter(fieldName, new Test() {
            @Override
            public boolean matches(Object v) {
                return value == null ? v == null : value.equals(v);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> greaterThan(String fieldName, final double value) {
        return filter(fieldName, new Test() {
            @Override
            public boolean matches(Object v) {
                return v instanceof Number && ((Number) v).doubleValue() > value;
            }
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return greaterThan(fieldName, (double) value);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return greaterThan(fieldName, (double) value);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(rows);
    }
}
