// Stand-in for the application platform: a query result read row by row; closing releases it.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();
    private int position;
    private boolean closed;

    /**
     * Rows of the given column names (labels kept as given, looked up case-insensitively).
     */
    public DataSet(List<String> names, List<Object[]> values) {
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            index.putIfAbsent(names.get(i).toLowerCase(), i);
        }
        for (Object[] value : values) {
            rows.add(new Row(index, names, value));
        }
    }

    @Override
    public boolean hasNext() {
        return !closed && position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        closed = true;
        rows.clear();
    }
}
