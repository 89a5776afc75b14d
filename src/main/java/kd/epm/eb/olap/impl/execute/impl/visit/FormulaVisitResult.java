package kd.epm.eb.olap.impl.execute.impl.visit;

/**
 * Formula text produced by visiting one expression. An empty result carries the empty string, so
 * appending it adds nothing.
 */
public class FormulaVisitResult {

    /**
     * This defaults to the empty string rather than null, so appending a fresh result adds nothing
     * instead of the text "null".
     */
    private String formulaStr = "";

    public FormulaVisitResult() {
    }

    public FormulaVisitResult(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }
}
