package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.List;

/**
 * The rows of one float area of a report: one row per distinct combination of float members.
 */
public class FloatRows implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final int seq;
    private final List<String> floatDims;
    /**
     * 0 until setRangeType is called.
     */
    private int rangeType;
    /**
     * Null until setFloatRows is called.
     */
    private List<FloatRow> floatRows;

    /**
     * The float dimension list is stored as given, not copied.
     */
    public FloatRows(String number, int seq, List<String> floatDims) {
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    public void setFloatRows(List<FloatRow> floatRows) {
        this.floatRows = floatRows;
    }

    /**
     * One float row: its members, in the order of the float dimensions.
     */
    public static class FloatRow implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Position i holds the member of the i-th float dimension.
         */
        private List<String> colItems;

        public List<String> getColItems() {
            return colItems;
        }

        public void setColItems(List<String> colItems) {
            this.colItems = colItems;
        }
    }
}
