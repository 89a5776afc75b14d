package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * One piece of a rule formula as the rule editor shows it. A formula is shown as a list of panels
 * in reading order; each panel has a key, a type, whether it can be edited (rule members can), the
 * text shown with an optional value (a member's value or a function's trial result), and the keys of
 * the back-stage function it belongs to with its position inside that function.
 */
public class ExprPanel {

    private final String key;
    private final ExprPanelType type;
    private final boolean edit;
    /**
     * The two lists grow in step: index i of showStrings pairs with index i of values.
     */
    private final List<String> showStrings = new ArrayList<>(2);
    private final List<String> values = new ArrayList<>(2);
    /**
     * Insertion order is kept; adding a key again replaces its seq without moving it.
     */
    private final Map<String, Integer> backStageKeyAndSeq = new LinkedHashMap<>(2);

    public ExprPanel(String key, ExprPanelType type, boolean edit) {
        this.key = key;
        this.type = type;
        this.edit = edit;
    }

    public String getKey() {
        return key;
    }

    public ExprPanelType getType() {
        return type;
    }

    /**
     * Adds a shown text and its value; a panel shows its texts one after the other.
     */
    public void addShowStringAndValue(String showString, String value) {
        showStrings.add(showString);
        values.add(value);
    }

    /**
     * Records the back-stage function key this panel belongs to and its position in that function.
     */
    public void addBackStageKeyAndSeq(String backStageKey, int seq) {
        backStageKeyAndSeq.put(backStageKey, seq);
    }

    /**
     * The shown texts joined in the order they were added.
     */
    public String getShowString() {
        // Null texts are skipped; with no texts added the result is "".
        return showStrings.stream().filter(Objects::nonNull).collect(Collectors.joining());
    }

    /**
     * The last non-null value added, or null.
     */
    public String getValue() {
        // Walks backwards so the latest value wins, e.g. values added "1" then null give "1".
        for (int i = values.size() - 1; i >= 0; i--) {
            if (values.get(i) != null) {
                return values.get(i);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getShowString();
    }
}
