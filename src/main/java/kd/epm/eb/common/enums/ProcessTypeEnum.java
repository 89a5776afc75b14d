package kd.epm.eb.common.enums;

/**
 * The processes that read template variables.
 */
public enum ProcessTypeEnum {

    RULE(2);

    private final int index;

    /**
     * The number of the process as stored; RULE is 2.
     */
    ProcessTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
