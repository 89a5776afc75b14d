// Stand-in for the application platform: one row of a query result, read by column name (case-insensitive) or index.
package kd.bos.algo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.Values;

public class Row {

    private final Map<String, Integer> index;
    private final List<String> names;
    private final Object[] values;

    Row(Map<String, Integer> index, List<String> names, Object[] values) {
        this.index = index;
        this.names = names;
        this.values = values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String name) {
        Integer i = index.get(name.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("no field " + name + " in row " + names);
        }
        return values[i];
    }

    public String getString(String name) {
        return Values.toStringValue(get(name));
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public Integer getInteger(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? null : v.intValue();
    }

    public Boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(names.get(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
