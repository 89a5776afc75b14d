/*
 * Stand-in for the MDX calculation engine: a dimension of the schema (its name is the dimension's
 * short number, its table the dimension number).
 */
package kd.epm.eb.algo.olap;

public class Dimension {
    private final String name;
    private final String table;
    private Hierarchy hierarchy;

    public Dimension(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public Hierarchy getHierarchy() {
        return hierarchy;
    }

    void setHierarchy(Hierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }
}
