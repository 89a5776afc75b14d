package kd.epm.eb.olap.api.base;

/**
 * 单元格的值
 */
public interface IKDValue extends IKDBaseObject {
    /**
     * The raw value; null when isEmpty answers true.
     */
    Object getValue();

    boolean isString();

    String getString();

    /**
     * Returns whether no value is held.
     */
    boolean isEmpty();
}
