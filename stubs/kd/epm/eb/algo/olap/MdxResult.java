/*
 * Stand-in for the MDX calculation engine: the answer to a query, one row per cell (per tuple of
 * the row axis x column axis x slicer). Each row is [value, member number of each dimension in
 * getDimensionNames() order]; the value is null when no fact row matched the tuple.
 */
package kd.epm.eb.algo.olap;

import java.util.ArrayList;
import java.util.List;

public class MdxResult {
    private final List<String> dimensionNames;
    private final List<Object[]> rows;

    public MdxResult(List<String> dimensionNames, List<Object[]> rows) {
        this.dimensionNames = new ArrayList<>(dimensionNames);
        this.rows = rows;
    }

    /**
     * The dimension names (short numbers, as the query writes them) of the row-axis sets, then
     * the column-axis sets, then the slicer members.
     */
    public List<String> getDimensionNames() {
        return new ArrayList<>(dimensionNames);
    }

    /** The cells: row[0] the value, row[i] the member number of getDimensionNames().get(i - 1). */
    public List<Object[]> getRows() {
        return rows;
    }

    public int size() {
        return rows.size();
    }
}
