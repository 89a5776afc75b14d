// Stand-in for the application platform: the entity types, built from the schema's tables (see DynamicObjectType).
package kd.bos.entity;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.DBStore;

/**
 * Unlike the platform, which builds entity types from each entity's designed metadata, this stub
 * derives them only from the tables DBStore reports: t_<entity> for an entity, and <owner
 * table>_<entry> for an entry. So every property name, reference and multilingual field here
 * follows the column naming alone, and an entity with no such table gets no full type.
 */
public class EntityMetadataCache {

    private static final Set<String> LOCALE_PROPS = Set.of("name", "simplename", "description");
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * The type of the entity, from table t_&lt;entity&gt;.
     */
    public static DynamicObjectType getDataEntityType(String entity) {
        DynamicObjectType type = getReferenceType(entity);
        if (type.getTable() == null) {
            throw new IllegalArgumentException("unknown entity '" + entity + "': no table t_"
                    + entity.toLowerCase(Locale.ROOT) + " in the schema");
        }
        return type;
    }

    /**
     * The type a reference to the entity holds: the entity's type, or, when the schema has no
     * table for it, a type that knows only the id.
     */
    public static DynamicObjectType getReferenceType(String entity) {
        String name = entity.toLowerCase(Locale.ROOT);
        DynamicObjectType type = TYPES.get(name);
        if (type != null) {
            return type;
        }
        type = build(name, "t_" + name, "fid", null);
        if (type == null) {
            return new DynamicObjectType(name, null, null, null, true);
        }
        TYPES.put(name, type);
        return type;
    }

    /**
     * The row type of entry "name" of an entity: table t_&lt;entity&gt;_&lt;name&gt; (fentryid the
     * row id, fid the owner's id) when the schema has it, else rows kept in memory only.
     */
    public static DynamicObjectType getEntryType(DynamicObjectType owner, String entryName) {
        String name = owner.getName().toLowerCase(Locale.ROOT) + "." + entryName.toLowerCase(Locale.ROOT);
        DynamicObjectType type = TYPES.get(name);
        if (type == null) {
            type = owner.getTable() == null ? null
                    : build(name, owner.getTable() + "_" + entryName.toLowerCase(Locale.ROOT), "fentryid", "fid");
            if (type == null) {
                return new DynamicObjectType(name, null, null, null, true);
            }
            TYPES.put(name, type);
        }
        return type;
    }

    private static DynamicObjectType build(String name, String table, String idColumn, String ownerColumn) {
        List<DBStore.Column> columns = DBStore.columnsOf(table);
        if (columns.isEmpty()) {
            return null;
        }
        boolean hasId = columns.stream().anyMatch(c -> c.name.equals(idColumn));
        if (!hasId) {
            return null;
        }
        Map<String, String> refs = DBStore.refsOf(table);
        DynamicObjectType type = new DynamicObjectType(name, table, idColumn, ownerColumn, false);
        for (DBStore.Column column : columns) {
            if (column.name.equals(ownerColumn)) {
                continue;
            }
            if (column.name.equals(idColumn)) {
                type.addProp(new Prop("id", column.name, null, false, column.jdbcType, false, 0L));
                continue;
            }
            String bare = column.name.startsWith("f") ? column.name.substring(1) : column.name;
            String ref = refs.get(column.name);
            if (ref != null) {
                String propName = bare.endsWith("id") ? bare.substring(0, bare.length() - 2) : bare;
                type.addProp(new Prop(propName, column.name, ref, false, column.jdbcType, column.nullable, null));
                continue;
            }
            boolean locale = LOCALE_PROPS.contains(bare) && isText(column.jdbcType);
            type.addProp(new Prop(bare, column.name, null, locale, column.jdbcType, column.nullable, defaultValue(column)));
        }
        return type;
    }

    private static boolean isText(int jdbcType) {
        switch (jdbcType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    /** The value a new object starts with: the column default, else 0 / false / "" / null by type. */
    private static Object defaultValue(DBStore.Column column) {
        String text = column.defaultText;
        if (text != null) {
            text = text.trim();
            if (text.startsWith("'") && text.endsWith("'") && text.length() >= 2) {
                text = text.substring(1, text.length() - 1).replace("''", "'");
            } else if ("NULL".equalsIgnoreCase(text) || text.contains("(")) {
                text = null;
            }
        }
        switch (column.jdbcType) {
            case Types.BIGINT:
                return text == null ? 0L : Long.valueOf(text);
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return text == null ? 0 : Integer.valueOf(text);
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return text == null ? BigDecimal.ZERO : new BigDecimal(text);
            case Types.BOOLEAN:
            case Types.BIT:
                return text != null && ("1".equals(text) || "true".equalsIgnoreCase(text));
            default:
                if (isText(column.jdbcType)) {
                    return text == null ? "" : text;
                }
                return null;
        }
    }
}
