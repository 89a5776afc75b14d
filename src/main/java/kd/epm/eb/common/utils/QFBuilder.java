package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects filters that are all to hold (AND) and hands them over as an array.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(QFilter filter) {
        add(filter);
    }

    public QFBuilder add(QFilter filter) {
        // Null filters are dropped, so filters built only under a condition can be passed without
        // a check.
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder add(String field, String op, Object value) {
        return add(new QFilter(field, op, value));
    }

    public QFBuilder and(String field, String op, Object value) {
        // and is the same as add: every filter is ANDed.
        return add(field, op, value);
    }

    public QFilter[] toArray() {
        // An empty builder gives an empty array.
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Same as {@link #toArray()}.
     */
    public QFilter[] toArrays() {
        return toArray();
    }
}
