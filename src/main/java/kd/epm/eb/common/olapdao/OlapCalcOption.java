package kd.epm.eb.common.olapdao;

/**
 * How a rule calculation reports back.
 */
public class OlapCalcOption {

    /** true: the calculation returns only the cells it changed. */
    private boolean returnChangeData;

    /**
     * Off by default.
     */
    public boolean isReturnChangeData() {
        return returnChangeData;
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }
}
