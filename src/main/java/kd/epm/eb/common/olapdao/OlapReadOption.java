package kd.epm.eb.common.olapdao;

/**
 * How a read is answered.
 */
public class OlapReadOption {

    /** true: only stored cells, no parent values summed from their leaves. */
    private boolean excludeDynamicCalcResult;

    /**
     * False by default: parent cells come back as sums of their leaves.
     */
    public boolean isExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }
}
