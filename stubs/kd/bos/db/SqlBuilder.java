// Stand-in for the application platform: SQL text built in pieces together with its parameters.
package kd.bos.db;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /**
     * Appends SQL text and the values of its "?" placeholders.
     */
    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /**
     * Appends "field in (?, …)" with one parameter per value; no values give a condition that is
     * never true.
     */
    public SqlBuilder appendIn(String field, Object[] values) {
        int count = values == null ? 0 : Array.getLength(values);
        if (count == 0) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < count; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(Array.get(values, i));
        }
        sql.append(") ");
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
