package kd.epm.eb.olap.impl.calc;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.epm.eb.common.olapdao.BgmdOlapReader;

/**
 * A fact table for the engine read straight from a cube reader. The reader was given the same
 * select dimensions as the row meta, so its rows [value, dim1, dim2, ...] are the fact rows as
 * they are. The reader is closed once it is exhausted.
 */
public class CubeInput implements Input {
    private final RowMeta rowMeta;
    private final BgmdOlapReader reader;

    public CubeInput(RowMeta rowMeta, BgmdOlapReader reader) {
        this.rowMeta = rowMeta;
        this.reader = reader;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows; they can be read once. */
    @Override
    public Iterator<Object[]> iterator() {
        // Every iterator shares the one reader, so the rows can be read only once in total.
        return new Iterator<Object[]>() {
            // Per iterator, so the reader is closed once and later hasNext calls answer false
            // without touching it.
            private boolean closed;

            @Override
            public boolean hasNext() {
                if (closed) {
                    return false;
                }
                if (reader.hasNext()) {
                    return true;
                }
                // The reader is closed only when hasNext finds it exhausted.
                CubeInputIterator.closeReader(reader);
                closed = true;
                return false;
            }

            @Override
            public Object[] next() {
                // Going through hasNext means reading past the end closes the reader before
                // NoSuchElementException is thrown.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return reader.next();
            }
        };
    }
}
