package kd.epm.eb.olap.impl.execute.impl.visit;

/**
 * State handed down while FormulaVisit rebuilds formula text. The visit keeps no state of its own
 * yet, so this is an empty bean that every visit method passes on to its children.
 */
public class FormulaVisitContext {

    /**
     * It holds nothing, so one instance can be passed through a whole visit.
     */
    public FormulaVisitContext() {
    }
}
