package kd.epm.eb.olap.impl.calc;

import java.util.Collections;
import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * A fact table without rows. It keeps the "cubeInput" parameter bound when no request produced
 * an input.
 */
public class EmptyCubeInput implements Input {
    /**
     * Only the value column, typed BigDecimal, with no dimension columns.
     */
    private final RowMeta rowMeta = new RowMeta(new Field[]{new Field("fvalue", DataType.BigDecimalType)});

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Object[]> iterator() {
        // Every call returns an exhausted iterator.
        return Collections.emptyIterator();
    }
}
