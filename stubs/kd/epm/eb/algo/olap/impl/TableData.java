/*
 * Stand-in for the MDX calculation engine: a table parameter (a kd.bos.algo.Input) read into
 * memory, i.e. its column names and its rows. An input is read once: its rows come from a
 * single-pass iterator.
 */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.Input;

public class TableData {
    private final List<String> columns;
    private final List<Object[]> rows;

    private TableData(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public static TableData read(Input input) {
        List<String> columns = new ArrayList<>();
        for (Field field : input.getRowMeta().getFields()) {
            columns.add(field.getName());
        }
        List<Object[]> rows = new ArrayList<>();
        for (Iterator<Object[]> it = input.iterator(); it.hasNext(); ) {
            rows.add(it.next());
        }
        return new TableData(columns, rows);
    }

    /** The 0-based position of the column, compared without case; -1 when absent. */
    public int indexOf(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return i;
            }
        }
        return -1;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
