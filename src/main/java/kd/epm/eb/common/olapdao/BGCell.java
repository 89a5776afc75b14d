package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * One cube cell: a member number per dimension and its value. A null value, when saved, clears the
 * cell; oldValue keeps the value a change replaced.
 */
public class BGCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> memberMap;
    private Object value;
    private Object oldValue;
    /** When the cell was built, in milliseconds; the later of two cells on one key is the newer. */
    private final long updateTime;

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = memberMap;
        this.value = value;
        // Set once, when the cell is built. setValue leaves it alone, so a changed value still
        // carries the build time.
        this.updateTime = System.currentTimeMillis();
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * The cell's key: its members in the order of the given dimensions, joined with '!'.
     */
    public String getKey2(List<Dimension> dimensions) {
        StringBuilder key = new StringBuilder();
        for (Dimension dimension : dimensions) {
            // A missing member appends the text "null", so positions still line up. For example,
            // members {E:e1, A:a1} with dimensions [E, A, V] give "e1!a1!null".
            key.append(memberMap.get(dimension.getNumber())).append('!');
        }
        // Drops the trailing '!'. An empty dimension list gives an empty key.
        if (key.length() > 0) {
            key.setLength(key.length() - 1);
        }
        return key.toString();
    }

    @Override
    public String toString() {
        return "BGCell{" + memberMap + ", value=" + value + (oldValue == null ? "" : ", oldValue=" + oldValue) + '}';
    }
}
