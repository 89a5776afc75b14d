/*
 * Base of the cached metadata objects, holding an id and number fixed at construction and a name
 * that subclasses may replace through setName.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/**
 * Common part of every cached metadata object: id, number and name.
 */
public abstract class BaseCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    protected BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // For example, an instance of Dataset with id 500 and number DS01 prints as Dataset[500,
        // DS01].
        return getClass().getSimpleName() + "[" + id + ", " + number + "]";
    }
}
