// Stand-in for the application platform: flat queries on entities ("a, b.c as d" selections, QFilter conditions,
// "x [desc]" order), answered from the stand-in database. Rows are keyed by the selected names; a bare reference
// reads as its id.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Passes every query to EntityStore; this stub ignores the algoKey arguments.
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, 0);
    }

    /**
     * Asks for at most one row and gives null when none matches.
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return EntityStore.exists(entityName, filters);
    }

    /**
     * A null pk gives false without a query; otherwise it checks for a row whose id equals pk.
     */
    public static boolean exists(String entityName, Object pk) {
        return pk != null && EntityStore.exists(entityName, new QFilter("id", "=", pk).toArray());
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return EntityStore.queryDataSet(entityName, selectFields, filters, orderBys, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return EntityStore.queryDataSet(entityName, selectFields, filters, orderBys, top);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return EntityStore.queryPrimaryKeys(entityName, filters, orderBys, top);
    }
}
