package kd.epm.eb.olap.impl.calc;

import java.util.Iterator;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * A fact table for the engine whose rows come from a CubeInputIterator: "fvalue" then one column
 * per select dimension, as the row meta names them.
 */
public class CubeInput2 implements Input {
    private final RowMeta rowMeta;
    private final CubeInputIterator iterator;

    public CubeInput2(RowMeta rowMeta, CubeInputIterator iterator) {
        this.rowMeta = rowMeta;
        this.iterator = iterator;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows; they can be read once. */
    @Override
    public Iterator<Object[]> iterator() {
        // The same iterator comes back on every call, so a second pass sees only what the first
        // one left.
        return iterator;
    }
}
