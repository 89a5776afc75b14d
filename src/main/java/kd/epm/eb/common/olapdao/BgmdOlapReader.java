/*
 * Turns the raw rows of a cube read into output rows on demand. hasNext pulls one raw row, load
 * converts its value and queues the row projected onto the select dimensions, followed by one
 * extra row per function-virtual mapping it matches, and next drains that queue. Settings and
 * converters take effect from the next raw row loaded, because each raw row is processed only
 * once.
 */
package kd.epm.eb.common.olapdao;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.epm.eb.common.olapdao.valueConverter.IValueConverter;

/**
 * Rows of a cube read: {value, member of each select dimension...}. Values pass through the registered
 * converters in order. With a function-virtual map (dimension -> source member -> virtual member)
 * each row on a source member is also given as a row on its virtual member; in single-calc mode only
 * rows inside the rule's left members are.
 */
public class BgmdOlapReader implements Closeable {

    private final List<String> readDims;
    private Iterator<Object[]> rows;
    private List<String> selectDims;
    private Map<String, Map<String, String>> functionVirtualMap;
    private boolean singleCalc;
    private Map<String, Set<String>> leftMembers;
    private final List<IValueConverter> converters = new ArrayList<>(2);
    /**
     * Output rows already built from raw rows but not yet returned; one raw row can yield several.
     */
    private final LinkedList<Object[]> pending = new LinkedList<>();

    /**
     * @param rows     rows as the server gave them
     * @param readDims the dimensions of the rows' member columns
     */
    public BgmdOlapReader(List<Object[]> rows, List<String> readDims) {
        this.rows = rows.iterator();
        this.readDims = readDims;
        // Until setSelectDims is called, output columns follow the read columns.
        this.selectDims = readDims;
    }

    public void setSelectDims(List<String> selectDims) {
        this.selectDims = selectDims;
    }

    public void setFunctionVirtualMap(Map<String, Map<String, String>> functionVirtualMap) {
        this.functionVirtualMap = functionVirtualMap;
    }

    public void setSingleCalc(boolean singleCalc) {
        this.singleCalc = singleCalc;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public void registerValueConverter(IValueConverter converter) {
        converters.add(converter);
    }

    public boolean hasNext() {
        if (!pending.isEmpty()) {
            return true;
        }
        // rows is null after close, so a closed reader reports no more rows.
        if (rows == null || !rows.hasNext()) {
            return false;
        }
        load(rows.next());
        return true;
    }

    public Object[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return pending.removeFirst();
    }

    @Override
    public void close() {
        rows = null;
        pending.clear();
    }

    private void load(Object[] row) {
        Map<String, String> members = new HashMap<>(readDims.size() * 2);
        for (int i = 0; i < readDims.size(); i++) {
            members.put(readDims.get(i), (String) row[i + 1]);
        }
        Object value = row[0];
        // Each converter receives the previous converter's result and the row's members, so
        // registration order matters.
        for (IValueConverter converter : converters) {
            value = converter.convert(value, members);
        }
        pending.add(output(value, members));
        // The original row is always queued. Virtual copies are skipped when there is no map, or
        // in single-calc mode when the row falls outside the left members.
        if (functionVirtualMap == null || functionVirtualMap.isEmpty() || (singleCalc && !inLeftMembers(members))) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> entry : functionVirtualMap.entrySet()) {
            // With map {Account -> {A1 -> V1}}, a row on Account A1 queues a second row with
            // Account V1 and the same value. Each dimension in the map can add its own copy, and
            // each copy changes only that dimension.
            String virtual = entry.getValue().get(members.get(entry.getKey()));
            if (virtual != null) {
                Map<String, String> virtualMembers = new HashMap<>(members);
                virtualMembers.put(entry.getKey(), virtual);
                pending.add(output(value, virtualMembers));
            }
        }
    }

    private boolean inLeftMembers(Map<String, String> members) {
        if (leftMembers == null) {
            return true;
        }
        for (Map.Entry<String, Set<String>> entry : leftMembers.entrySet()) {
            // A dimension with no or an empty left-member set, or one absent from the row, does
            // not restrict. The row fails only when it names a member outside a non-empty set.
            if (entry.getValue() != null && !entry.getValue().isEmpty() && members.containsKey(entry.getKey())
                    && !entry.getValue().contains(members.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private Object[] output(Object value, Map<String, String> members) {
        Object[] out = new Object[selectDims.size() + 1];
        out[0] = value;
        for (int i = 0; i < selectDims.size(); i++) {
            // A select dimension absent from the read dimensions yields a null column.
            out[i + 1] = members.get(selectDims.get(i));
        }
        return out;
    }
}
