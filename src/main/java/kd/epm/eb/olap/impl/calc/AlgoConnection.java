package kd.epm.eb.olap.impl.calc;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.Connection;

/**
 * An open engine connection together with what it was opened from: the schema XML, the parameter
 * map (fact inputs and member tables) and, per dimension, every number, show number, name and
 * data type written into the member tables.
 */
public class AlgoConnection {
    private final String xml;
    private final Map<String, Object> params;
    /**
     * Per dimension, every value written into its member tables.
     */
    private final Map<String, Set<String>> memberMap;
    private final Connection connection;

    /**
     * The maps are kept as given, not copied, so later changes by the caller show here.
     */
    public AlgoConnection(String xml, Map<String, Object> params, Map<String, Set<String>> memberMap,
            Connection connection) {
        this.xml = xml;
        this.params = params;
        this.memberMap = memberMap;
        this.connection = connection;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, Set<String>> getMemberMap() {
        return memberMap;
    }

    public Connection getConnection() {
        return connection;
    }
}
