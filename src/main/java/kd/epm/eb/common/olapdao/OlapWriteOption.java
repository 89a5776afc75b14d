package kd.epm.eb.common.olapdao;

/**
 * What a write checks: the user's write permission on each cell's members (off unless asked), and
 * what a locked cell does (throws, unless turned off; then the cell is skipped).
 */
public class OlapWriteOption {

    /**
     * Off unless asked for.
     */
    private boolean validPerm;
    /**
     * True by default. Set it to false to skip locked cells instead of throwing.
     */
    private boolean dataLockThrowErr = true;

    public boolean isValidPerm() {
        return validPerm;
    }

    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    public boolean isDataLockThrowErr() {
        return dataLockThrowErr;
    }

    public void setDataLockThrowErr(boolean dataLockThrowErr) {
        this.dataLockThrowErr = dataLockThrowErr;
    }
}
