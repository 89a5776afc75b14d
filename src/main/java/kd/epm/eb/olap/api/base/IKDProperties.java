/*
 * Object carrying a string-keyed set of IKDValue properties, with lookup, set, copy, remove,
 * iterate, size and clear operations; it also inherits the IKDPropertyConstant constants.
 */
package kd.epm.eb.olap.api.base;

import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.common.constant.IKDPropertyConstant;

/**
 * 带属性的对象
 */
public interface IKDProperties extends IKDBaseObject, IKDPropertyConstant {
    boolean contains(String key);

    IKDValue getPropertyValue(String key);

    void setPropertyValue(String key, IKDValue value);

    void copyProperty(IKDProperties source);

    IKDValue removeProperty(String key);

    Iterator<Map.Entry<String, IKDValue>> iterator();

    boolean isEmpty();

    int size();

    void clear();
}
