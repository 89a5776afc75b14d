package kd.epm.eb.olap.impl.calc;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.epm.eb.common.olapdao.BgmdOlapReader;

/**
 * Turns the rows of a reader that read every dataset dimension ([value, dim1, dim2, ...] in the
 * dataset's order) into fact rows [value, selectDim1, selectDim2, ...]. indexMap gives each
 * dataset dimension's 1-based position in the reader row. A select dimension the dataset lacks
 * takes its entry of defaultMemberMap (the dimension's none member), or null when it has none.
 * The reader is closed once it is exhausted.
 */
public class CubeInputIterator implements Iterator<Object[]> {
    private final List<String> selectDims;
    private final Map<String, Integer> indexMap;
    private final Map<String, String> defaultMemberMap;
    private final BgmdOlapReader reader;
    private boolean closed;

    public CubeInputIterator(List<String> selectDims, Map<String, Integer> indexMap,
            Map<String, String> defaultMemberMap, BgmdOlapReader reader) {
        this.selectDims = selectDims;
        this.indexMap = indexMap;
        this.defaultMemberMap = defaultMemberMap;
        this.reader = reader;
    }

    @Override
    public boolean hasNext() {
        // Once closed, the reader is never touched again, so calls after the end keep returning
        // false and the reader is closed only once.
        if (closed) {
            return false;
        }
        if (reader.hasNext()) {
            return true;
        }
        // The reader is closed as soon as it runs dry, so a caller that reads to the end never has
        // to close it.
        closeReader(reader);
        closed = true;
        return false;
    }

    @Override
    public Object[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object[] row = reader.next();
        // Slot 0 holds the value and slot i + 1 the member of the i-th select dimension; two
        // select dimensions give a row of length 3.
        Object[] factRow = new Object[selectDims.size() + 1];
        factRow[0] = row[0];
        for (int i = 0; i < selectDims.size(); i++) {
            String dimNumber = selectDims.get(i);
            Integer index = indexMap.get(dimNumber);
            // An index past the end of the reader row is treated like a dimension the dataset
            // lacks, and a dimension with no default member gets null.
            factRow[i + 1] = index != null && index < row.length ? row[index] : defaultMemberMap.get(dimNumber);
        }
        return factRow;
    }

    /**
     * Any close failure is rethrown unchecked, because hasNext cannot declare checked exceptions.
     */
    static void closeReader(BgmdOlapReader reader) {
        try {
            reader.close();
        } catch (Exception e) {
            throw new IllegalStateException("cannot close the cube reader", e);
        }
    }
}
