package kd.epm.eb.common.entity.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Custom member properties (eb_customproperty), their values (eb_custompropertyvalue) and the
 * values set on members (the member entity's "propertyentry" rows, table t_[member entity]_propertyentry).
 */
public class CustomPropertyUtils {

    public static final String PROPERTY = "eb_customproperty";
    public static final String PROPERTY_VALUE = "eb_custompropertyvalue";
    /**
     * The same "epm" route as BgBaseConstant.epm.
     */
    private static final DBRoute ROUTE = DBRoute.of("epm");

    private CustomPropertyUtils() {
    }

    /** The member entities whose members can carry custom property values. */
    static List<String> propertyEntities() {
        List<String> list = new ArrayList<>(3);
        list.add(SysDimensionEnum.Entity.getMemberTreemodel());
        list.add(SysDimensionEnum.Account.getMemberTreemodel());
        list.add(SysDimensionEnum.Project.getMemberTreemodel());
        return list;
    }

    /** The table of a member entity's property entries. */
    public static String getEntryTable(String memberTable) {
        // For example, "t_abc" gives "t_abc_propertyentry".
        return memberTable + "_propertyentry";
    }

    public static boolean hasCustomPropertyByEntityNumber(String memberModel) {
        if (memberModel == null) {
            return false;
        }
        for (String entity : propertyEntities()) {
            // Compared ignoring case.
            if (entity.equalsIgnoreCase(memberModel)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the property values set on these members. */
    public static void deletePropertyByRef(Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        // One parameter row per member, reused for each entity's entry table. The delete runs
        // against all three entry tables, whichever entity the member belongs to.
        List<Object[]> params = new ArrayList<>(memberIds.size());
        for (Long id : memberIds) {
            params.add(new Object[]{id});
        }
        for (String entity : propertyEntities()) {
            // The entity number gets a "t_" prefix to make its table name before the suffix is
            // added.
            DB.executeBatch(ROUTE, "delete from " + getEntryTable("t_" + entity) + " where fid = ?", params);
        }
    }

    /** The properties of a dimension: property id -> row (id, number, name, dimension). */
    public static Map<Object, DynamicObject> getCustomProperty(Long modelId, Long dimensionId) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(PROPERTY, "id,number,name,dimension",
                new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).toArray(), "dseq")) {
            map.put(row.getLong("id"), row);
        }
        return map;
    }

    /** The values of these properties: value id -> row with the given fields. */
    public static Map<Object, DynamicObject> getCustomPropertyValueByProperty(Collection<Long> propertyIds, String fields) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>(16);
        if (propertyIds == null || propertyIds.isEmpty()) {
            return map;
        }
        // The id is the map key, so it is prepended when the field list does not contain "id".
        String selectFields = fields.contains("id") ? fields : "id," + fields;
        for (DynamicObject row : QueryServiceHelper.query(PROPERTY_VALUE, selectFields,
                new QFilter("property", "in", new ArrayList<>(propertyIds)).toArray(), "seq")) {
            map.put(row.getLong("id"), row);
        }
        return map;
    }

    /** The property values set on the members of a dimension: member id -> value ids. */
    public static Map<Long, Set<Long>> queryAllPropertyValue(Long modelId, Long dimensionId, String memberTable) {
        Map<Long, Set<Long>> map = new HashMap<>(64);
        // The join on the member table limits the entries to members of this model and dimension.
        String sql = "select e.fid, e.fpropertyvalueid from " + getEntryTable(memberTable) + " e inner join "
                + memberTable + " m on m.fid = e.fid where m.fmodelid = ? and m.fdimensionid = ?";
        // try-with-resources closes the DataSet even if reading fails.
        try (DataSet ds = DB.queryDataSet(CustomPropertyUtils.class.getName(), ROUTE, sql,
                new Object[]{modelId, dimensionId})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // The set drops repeated value ids of a member.
                map.computeIfAbsent(row.getLong("fid"), k -> new HashSet<>(4)).add(row.getLong("fpropertyvalueid"));
            }
        }
        return map;
    }
}
