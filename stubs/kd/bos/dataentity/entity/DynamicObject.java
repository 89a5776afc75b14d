// Stand-in for the application platform: a data object, i.e. one row of an entity (or of a query), read and written
// by property name (case-insensitive). A reference property holds the referenced row as a DynamicObject, read from
// the database when first asked for more than its id; "a.b" names read through references.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.sql.Types;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.EntityStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Only the id is known yet; the rest is read from the database on first use. */
    private boolean unloaded;

    /**
     * A new object of the type, its properties at their defaults.
     */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Prop prop : type.getProps()) {
            Object value = prop.defaultValue;
            if (prop.locale) {
                value = new OrmLocaleValue();
            }
            values.put(key(prop.name), value);
        }
    }

    /** A reference to the row of the given id, read from the database when first needed. */
    public static DynamicObject reference(DynamicObjectType type, Object id) {
        DynamicObject ref = new DynamicObject(type);
        ref.values.clear();
        ref.values.put("id", id);
        ref.unloaded = type.getTable() != null;
        return ref;
    }

    /** Puts a value read from a row as it is (no conversion); used by the stand-in's ORM. */
    public void putLoaded(String name, Object value) {
        values.put(key(name), value);
    }

    /** The stored values by property name (lower case); used by the stand-in's ORM. */
    public Map<String, Object> values() {
        return values;
    }

    public void markLoaded() {
        unloaded = false;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProp(name) != null || values.containsKey(key(name));
    }

    public Object get(String name) {
        String key = key(name);
        if (unloaded && !"id".equals(key)) {
            unloaded = false;
            EntityStore.fill(this);
        }
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            if (type.getProp(head) != null || values.containsKey(head)) {
                Object v = get(head);
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).get(rest);
                }
                if (v == null || "id".equals(rest)) {
                    return v;
                }
            }
        }
        Prop prop = type.getProp(key);
        if (prop != null) {
            return null;
        }
        if (type.isOpen()) {
            return null;
        }
        if (type.getTable() != null) {
            DynamicObjectCollection entry = EntityStore.entryOf(this, key);
            if (entry != null) {
                values.put(key, entry);
                return entry;
            }
        }
        throw new IllegalArgumentException("no property '" + name + "' in " + type);
    }

    public void set(String name, Object value) {
        String key = key(name);
        if (unloaded && !"id".equals(key)) {
            unloaded = false;
            EntityStore.fill(this);
        }
        Prop prop = type.getProp(key);
        if (prop == null) {
            if (type.isOpen() || type.getTable() == null || value instanceof DynamicObjectCollection) {
                values.put(key, value);
                return;
            }
            throw new IllegalArgumentException("no property '" + name + "' in " + type);
        }
        values.put(key, convert(prop, value));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return Values.toStringValue(((DynamicObject) v).getPkValue());
        }
        return Values.toStringValue(v);
    }

    public long getLong(String name) {
        Long v = Values.toLong(pk(get(name)));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Long v = Values.toLong(pk(get(name)));
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String name) {
        Boolean v = Values.toBoolean(get(name));
        return v != null && v;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = key(name);
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection entry = type.getTable() == null ? null : EntityStore.entryOf(this, key);
        if (entry == null) {
            entry = new DynamicObjectCollection(EntityMetadataCache.getEntryType(type, key));
        }
        values.put(key, entry);
        return entry;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(RequestContext.get().getLang().toString(), Values.toStringValue(v));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * A reference takes the referenced object or its id; a multi-language property takes text or
     * a multi-language value; a text column keeps booleans as "1"/"0".
     */
    private static Object convert(Prop prop, Object value) {
        if (prop.isReference()) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            Long id = Values.toLong(value);
            if (id == null || id == 0L) {
                return null;
            }
            return reference(EntityMetadataCache.getReferenceType(prop.refEntity), id);
        }
        if (prop.locale) {
            if (value == null || value instanceof OrmLocaleValue) {
                return value;
            }
            OrmLocaleValue locale = new OrmLocaleValue();
            if (value instanceof ILocaleString) {
                locale.putAll((ILocaleString) value);
            } else {
                locale.put(RequestContext.get().getLang().toString(), Values.toStringValue(value));
            }
            return locale;
        }
        switch (prop.jdbcType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                if (value instanceof Boolean) {
                    return ((Boolean) value) ? "1" : "0";
                }
                return value;
            case Types.BOOLEAN:
            case Types.BIT:
                return value == null ? null : Values.toBoolean(value);
            default:
                return value;
        }
    }
}
