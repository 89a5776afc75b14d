/*
 * Wraps any cell value, null included, behind IKDValue: empty means null, string means a String
 * instance, and getString uses toString for other types.
 */
package kd.epm.eb.olap.impl.base;

import kd.epm.eb.olap.api.base.IKDValue;

public class KDValue implements IKDValue {
    private final Object value;

    private KDValue(Object value) {
        this.value = value;
    }

    public static IKDValue valueOf(Object value) {
        return new KDValue(value);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean isString() {
        return value instanceof String;
    }

    @Override
    public String getString() {
        return value == null ? null : value.toString();
    }

    @Override
    public boolean isEmpty() {
        return value == null;
    }
}
