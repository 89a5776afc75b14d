package kd.epm.eb.olap.impl.calc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * The member table of one dimension for the engine: one row per member, the columns named by the
 * row meta (fid, fnumber, fshownumber, fmemname, fdatatype and, per dimension, fparent, fweight,
 * faggregate, fdate, fignore and referenced property columns).
 */
public class DimensionInput implements Input {
    private RowMeta rowMeta;
    /**
     * Starts empty, so iterating before setMembers yields no rows instead of failing.
     */
    private List<Object[]> members = new ArrayList<>();

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * The list is kept, not copied, so later changes to it show up in the rows.
     */
    public void setMembers(List<Object[]> members) {
        this.members = members;
    }

    /** The member rows; they can be read any number of times. */
    @Override
    public Iterator<Object[]> iterator() {
        return members.iterator();
    }
}
