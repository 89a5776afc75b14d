package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * Kind of a formula display panel: plain text (function names, brackets, operators, numbers) or a
 * rule member that the editor can pick.
 */
public enum ExprPanelType {
    /**
     * Every ExprPanel carries exactly one of these two kinds.
     */
    String,
    Member
}
