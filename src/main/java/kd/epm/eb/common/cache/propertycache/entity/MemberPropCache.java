/*
 * Loads every custom property of a model once, in the constructor, and then answers lookups from
 * in-memory maps. It reads property rows first, then the rows of their values, and then, for each
 * dimension that has properties, the member-to-value links from the member entry table. The maps
 * are keyed by dimension number, or for valuesByDimId by dimension id. After construction nothing
 * rewrites them, so a cache reflects the database only as of its version.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * The custom properties of a model's dimensions, their values and the values set on members.
 */
public class MemberPropCache {

    private final Long modelId;
    private final long version;
    /** dimension number -> property number -> property */
    private final Map<String, Map<String, CustomProperty>> properties = new HashMap<>(8);
    /** dimension number -> property id -> value number -> value */
    private final Map<String, Map<Long, Map<String, CustomPropertyValue>>> values = new HashMap<>(8);
    /**
     * For each dimension id, this holds its values in query order. It is also the only link from a
     * value back to its dimension, and dimensionsOf uses it for that.
     */
    private final Map<Long, List<CustomPropertyValue>> valuesByDimId = new HashMap<>(8);
    /** dimension number -> member number -> values */
    private final Map<String, Map<String, List<CustomPropertyValue>>> memberValues = new HashMap<>(8);
    /** value id -> member ids */
    private final Map<Long, Set<Long>> membersByValue = new HashMap<>(32);

    public MemberPropCache(Long modelId, long version) {
        this.modelId = modelId;
        this.version = version;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long, String> dimNumbers = new HashMap<>(16);
        Map<Long, CustomProperty> propById = new HashMap<>(16);
        // Properties come in dseq order into LinkedHashMaps, so getPropertiesByDim keeps that
        // order. A row whose dimension id is absent from the model cache is dropped, together with
        // all its values.
        for (DynamicObject row : QueryServiceHelper.query(CustomPropertyUtils.PROPERTY, "id,number,name,dimension",
                new QFilter("model", "=", modelId).toArray(), "dseq")) {
            Dimension dim = modelCache.getDimension(row.getLong("dimension"));
            if (dim == null) {
                continue;
            }
            CustomProperty p = new CustomProperty(row.getLong("id"), dim.getId(), row.getString("number"), row.getString("name"));
            properties.computeIfAbsent(dim.getNumber(), k -> new LinkedHashMap<>(4)).put(p.getNumber(), p);
            propById.put(p.getId(), p);
            dimNumbers.put(p.getId(), dim.getNumber());
        }
        Map<Long, CustomPropertyValue> valueById = new HashMap<>(32);
        // The IN query is skipped when there are no properties, which also leaves valueById empty.
        if (!propById.isEmpty()) {
            Map<String, Integer> orders = new HashMap<>(8);
            for (DynamicObject row : QueryServiceHelper.query(CustomPropertyUtils.PROPERTY_VALUE, "id,number,name,property",
                    new QFilter("property", "in", new ArrayList<>(propById.keySet())).toArray(), "property,seq")) {
                // This is never null, because the query filtered on exactly the keys of propById.
                CustomProperty p = propById.get(row.getLong("property"));
                String dimNumber = dimNumbers.get(p.getId());
                // The order counts from 1 per dimension number across all of its properties, as
                // the rows arrive sorted by property and then seq. For example, property P1 with
                // values a and b, followed by P2 with value c, gives 1, 2 and 3.
                int order = orders.merge(dimNumber, 1, Integer::sum);
                CustomPropertyValue v = new CustomPropertyValue(row.getLong("id"), p.getId(), p.getNumber(),
                        row.getString("number"), row.getString("name"), order);
                values.computeIfAbsent(dimNumber, k -> new HashMap<>(4))
                        .computeIfAbsent(p.getId(), k -> new LinkedHashMap<>(8)).put(v.getNumber(), v);
                valuesByDimId.computeIfAbsent(p.getDimensionId(), k -> new ArrayList<>(8)).add(v);
                valueById.put(v.getId(), v);
            }
        }
        // Only dimensions that have at least one property are scanned. Their keys come from
        // dimensions already found in the model cache.
        for (String dimNumber : properties.keySet()) {
            Dimension dim = modelCache.getDimension(dimNumber);
            Map<Long, Set<Long>> assigned = CustomPropertyUtils.queryAllPropertyValue(modelId, dim.getId(), dim.getMemberTable());
            Map<String, List<CustomPropertyValue>> byMember = memberValues.computeIfAbsent(dimNumber, k -> new HashMap<>(32));
            assigned.forEach((memberId, valueIds) -> {
                // The member is resolved in view 0, the dimension tree.
                Member member = modelCache.getMember(dimNumber, 0L, memberId);
                for (Long valueId : valueIds) {
                    CustomPropertyValue v = valueById.get(valueId);
                    // A link to a value id that was not loaded for this model's properties is
                    // ignored.
                    if (v == null) {
                        continue;
                    }
                    // A member id is recorded even when the tree lookup found no member, so
                    // getMembersByPropValues may still try it in a view. Only found members get a
                    // by-number entry.
                    membersByValue.computeIfAbsent(valueId, k -> new LinkedHashSet<>(8)).add(memberId);
                    if (member != null) {
                        byMember.computeIfAbsent(member.getNumber(), k -> new ArrayList<>(4)).add(v);
                    }
                }
            });
        }
    }

    public long getVersion() {
        return version;
    }

    /**
     * This returns a fresh list, so callers can change it without touching the cache. The list is
     * empty, not null, for a dimension with no properties.
     */
    public List<CustomProperty> getPropertiesByDim(String dimNumber) {
        Map<String, CustomProperty> map = properties.get(dimNumber);
        return map == null ? new ArrayList<>(0) : new ArrayList<>(map.values());
    }

    public CustomProperty getProperty(String dimNumber, String propNumber) {
        Map<String, CustomProperty> map = properties.get(dimNumber);
        return map == null ? null : map.get(propNumber);
    }

    /** The value of a property by the property's and the value's numbers. */
    public CustomPropertyValue getPropertyValue(String dimNumber, String propNumber, String valueNumber) {
        CustomProperty p = getProperty(dimNumber, propNumber);
        Map<Long, Map<String, CustomPropertyValue>> dimValues = values.get(dimNumber);
        // This returns null when either the property or the dimension's values are missing.
        if (p == null || dimValues == null) {
            return null;
        }
        Map<String, CustomPropertyValue> map = dimValues.get(p.getId());
        return map == null ? null : map.get(valueNumber);
    }

    /** The value by its long number "property!value"; a bare value number is looked up in every property. */
    public CustomPropertyValue getPropertyValue(String dimNumber, String longNumber) {
        if (longNumber == null) {
            return null;
        }
        int idx = longNumber.indexOf('!');
        // With idx greater than 0, "Color!Red" splits into property "Color" and value "Red". A
        // leading '!' (idx 0) falls through to the bare lookup and is matched as a whole value
        // number.
        if (idx > 0) {
            return getPropertyValue(dimNumber, longNumber.substring(0, idx), longNumber.substring(idx + 1));
        }
        Map<Long, Map<String, CustomPropertyValue>> dimValues = values.get(dimNumber);
        if (dimValues != null) {
            // The properties are scanned in HashMap order. If two properties share a value number,
            // which one wins is not fixed.
            for (Map<String, CustomPropertyValue> map : dimValues.values()) {
                if (map.containsKey(longNumber)) {
                    return map.get(longNumber);
                }
            }
        }
        return null;
    }

    /** The value of a property set on a member, or null. */
    public CustomPropertyValue getPropertyValueByMemNumber(String dimNumber, String propNumber, String memNumber) {
        Map<String, List<CustomPropertyValue>> byMember = memberValues.get(dimNumber);
        List<CustomPropertyValue> list = byMember == null ? null : byMember.get(memNumber);
        if (list != null) {
            // This returns the first value on the member whose property number matches. Any later
            // values of the same property are not returned.
            for (CustomPropertyValue v : list) {
                if (v.getPropertyNumber().equals(propNumber)) {
                    return v;
                }
            }
        }
        return null;
    }

    public List<CustomPropertyValue> getPropertyValuesByDim(Long dimensionId) {
        List<CustomPropertyValue> list = valuesByDimId.get(dimensionId);
        return list == null ? new ArrayList<>(0) : new ArrayList<>(list);
    }

    /** The members (in the view, or the dimension tree for view 0) that carry one of these values. */
    public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, List<Long> valueIds) {
        List<Member> list = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dim = modelCache.getDimension(dimensionId);
        // A missing dimension or a null id list gives an empty list, not null.
        if (dim == null || valueIds == null) {
            return list;
        }
        // The result is not deduplicated, so a member that carries several of the listed values,
        // or a repeated value id, appears more than once. Members missing from the view are
        // skipped.
        for (Long valueId : valueIds) {
            for (Long memberId : membersByValue.getOrDefault(valueId, Collections.emptySet())) {
                Member m = modelCache.getMember(dim.getNumber(), viewId, memberId);
                if (m != null) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, Long valueId) {
        return getMembersByPropValues(dimensionId, viewId, Collections.singletonList(valueId));
    }

    /**
     * Unlike the instance overloads, this finds the dimension through the value itself rather than
     * taking a dimension id.
     */
    public static List<Member> getMembersByPropValues(IModelCacheHelper modelCache, MemberPropCache propCache, Long viewId,
            CustomPropertyValue value) {
        if (value == null || propCache == null) {
            return new ArrayList<>(0);
        }
        List<Member> list = new ArrayList<>(16);
        for (Long memberId : propCache.membersByValue.getOrDefault(value.getId(), Collections.emptySet())) {
            // The dimensions are recomputed for every member id. A value that this cache does not
            // hold gives no dimensions and so an empty result.
            for (Dimension dim : dimensionsOf(modelCache, propCache, value)) {
                Member m = modelCache.getMember(dim.getNumber(), viewId, memberId);
                if (m != null) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    private static List<Dimension> dimensionsOf(IModelCacheHelper modelCache, MemberPropCache propCache, CustomPropertyValue value) {
        List<Dimension> list = new ArrayList<>(1);
        propCache.valuesByDimId.forEach((dimId, vals) -> {
            // contains uses equals, which CustomPropertyValue does not override. So only the same
            // instance that this cache loaded will match.
            if (vals.contains(value)) {
                list.add(modelCache.getDimension(dimId));
            }
        });
        return list;
    }
}
