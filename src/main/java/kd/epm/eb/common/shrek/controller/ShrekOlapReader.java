/*
 * Hands out rows one at a time from a list through its iterator. After close drops the iterator,
 * hasNext reports false and next throws NoSuchElementException, as it also does at the end.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Rows read from the cube server: {value, member of each select dimension...}.
 */
public class ShrekOlapReader implements AutoCloseable {

    private Iterator<Object[]> rows;

    public ShrekOlapReader(List<Object[]> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows != null && rows.hasNext();
    }

    public Object[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.next();
    }

    @Override
    public void close() {
        rows = null;
    }
}
