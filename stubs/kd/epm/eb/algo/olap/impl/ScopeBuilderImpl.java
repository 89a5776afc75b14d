/*
 * Stand-in for the MDX calculation engine: builds a MemberScope from one set expression per
 * dimension and a name.
 */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.algo.olap.MemberScope;

public class ScopeBuilderImpl {
    private final List<String[]> expressions = new ArrayList<>();
    private String name;

    /** Adds the set expression of a dimension, named by its short number. */
    public ScopeBuilderImpl addExpression(String dimensionName, String setExpression) {
        expressions.add(new String[]{dimensionName, setExpression});
        return this;
    }

    public ScopeBuilderImpl setName(String name) {
        this.name = name;
        return this;
    }

    public MemberScope build() {
        return new MemberScope(name, expressions);
    }
}
