/*
 * Stand-in for the MDX calculation engine: a constant expression (a number, a string, a boolean,
 * a member or a member list).
 */
package kd.epm.eb.algo.olap.mdx;

public class Literal implements Exp {
    private final Object value;

    public Literal(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
