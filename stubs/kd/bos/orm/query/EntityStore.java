// Stand-in for the application platform: the ORM of the stand-in. It turns entity queries (selected names, QFilter,
// order) into SQL on the entity tables, joining through reference columns for dotted names, and reads, saves and
// deletes data objects. Conventions: entity x = table t_x, property p = column fp, id = fid, reference p = column
// f<p>id whose target entity the schema names with a "-- ref:<entity>" comment.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.DBStore;
import kd.bos.db.DBTransactions;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;

public final class EntityStore {

    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+as\\s+([\\w.]+)$");

    private EntityStore() {
    }

    /** Rows of a flat query: the selected names (as written, or their aliases) and the values. */
    public static final class Flat {
        public final List<String> names;
        public final List<Object[]> rows;

        Flat(List<String> names, List<Object[]> rows) {
            this.names = names;
            this.rows = rows;
        }
    }

    // ---------------------------------------------------------------- queries

    /**
     * Selects "a, b.c as d, …" from the entity: one row per match, values in selection order; a
     * bare reference gives its id.
     */
    public static Flat select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        SqlQuery query = new SqlQuery(EntityMetadataCache.getDataEntityType(entity));
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String item : splitList(fields)) {
            Matcher m = ALIAS.matcher(item);
            String path = m.matches() ? m.group(1).trim() : item;
            names.add(m.matches() ? m.group(2) : item);
            exprs.add(query.resolve(path).expr);
        }
        if (exprs.isEmpty()) {
            throw new IllegalArgumentException("no fields selected from " + entity);
        }
        String sql = query.sql(String.join(", ", exprs), filters, orderBy, top);
        List<Object[]> rows = DBStore.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, query.params);
                List<Object[]> list = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Object[] row = new Object[exprs.size()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = readValue(rs.getObject(i + 1));
                        }
                        list.add(row);
                    }
                }
                return list;
            }
        });
        return new Flat(names, rows);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Flat flat = select(entity, fields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity, null, null, null, false);
        for (String name : flat.names) {
            rowType.addProp(new Prop(name, null, null, false, Types.OTHER, true, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] values : flat.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.putLoaded(flat.names.get(i), values[i]);
            }
            result.add(row);
        }
        return result;
    }

    public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Flat flat = select(entity, fields, filters, orderBy, top);
        return new DataSet(flat.names, flat.rows);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !select(entity, "id", filters, null, 1).rows.isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (Object[] row : select(entity, "id", filters, orderBy, top).rows) {
            ids.add(row[0]);
        }
        return ids;
    }

    // ---------------------------------------------------------------- data objects

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Loads whole objects of the entity that match the filters. */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        SqlQuery query = new SqlQuery(type);
        List<Prop> props = new ArrayList<>(type.getProps());
        StringBuilder columns = new StringBuilder();
        for (Prop prop : props) {
            columns.append(columns.length() == 0 ? "" : ", ").append("t0.").append(prop.column);
        }
        String sql = query.sql(columns.toString(), filters, orderBy, 0);
        List<DynamicObject> result = DBStore.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, query.params);
                List<DynamicObject> list = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject obj = new DynamicObject(type);
                        read(obj, props, rs);
                        list.add(obj);
                    }
                }
                return list;
            }
        });
        return result.toArray(new DynamicObject[0]);
    }

    /** Loads the objects of the given ids, in the order of the ids; ids without a row are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        if (pks == null || pks.length == 0) {
            return new DynamicObject[0];
        }
        DynamicObject[] loaded = load(type.getName(), new QFilter("id", "in", pks).toArray(), null);
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject obj : loaded) {
            byId.put(Values.toLong(obj.getPkValue()), obj);
        }
        List<DynamicObject> ordered = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = byId.remove(Values.toLong(pk));
            if (obj != null) {
                ordered.add(obj);
            }
        }
        return ordered.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        Long id = pk instanceof DynamicObject ? Values.toLong(((DynamicObject) pk).getPkValue()) : Values.toLong(pk);
        if (id == null) {
            return null;
        }
        DynamicObject[] objs = load(entity, new QFilter("id", "=", id).toArray(), null);
        return objs.length == 0 ? null : objs[0];
    }

    /** Reads the rest of a reference that so far holds only its id. */
    public static void fill(DynamicObject ref) {
        DynamicObjectType type = ref.getDynamicObjectType();
        Object id = ref.getPkValue();
        if (type.getTable() == null || id == null) {
            return;
        }
        DynamicObject[] objs = load(type.getName(), new QFilter("id", "=", id).toArray(), null);
        if (objs.length > 0) {
            for (Map.Entry<String, Object> e : objs[0].values().entrySet()) {
                ref.putLoaded(e.getKey(), e.getValue());
            }
        }
        ref.markLoaded();
    }

    /**
     * The rows of entry "name" of the object when the schema has its table
     * (t_&lt;entity&gt;_&lt;name&gt;), else null.
     */
    public static DynamicObjectCollection entryOf(DynamicObject owner, String name) {
        DynamicObjectType itemType = EntityMetadataCache.getEntryType(owner.getDynamicObjectType(), name);
        if (itemType.getTable() == null) {
            return null;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
        Long ownerId = Values.toLong(owner.getPkValue());
        if (ownerId == null || ownerId == 0L) {
            return rows;
        }
        List<Prop> props = new ArrayList<>(itemType.getProps());
        StringBuilder columns = new StringBuilder();
        for (Prop prop : props) {
            columns.append(columns.length() == 0 ? "" : ", ").append(prop.column);
        }
        String order = itemType.getProp("seq") != null ? itemType.getProp("seq").column : itemType.getIdColumn();
        String sql = "SELECT " + columns + " FROM " + itemType.getTable() + " WHERE " + itemType.getOwnerColumn()
                + " = ? ORDER BY " + order;
        DBStore.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setLong(1, ownerId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject row = new DynamicObject(itemType);
                        read(row, props, rs);
                        rows.add(row);
                    }
                }
            }
            return null;
        });
        return rows;
    }

    /**
     * Inserts each object, or updates its row when one with its id exists; an object with id 0
     * gets a new id first. Entry rows kept in a table are replaced by the object's.
     */
    public static void save(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        try (TXHandle tx = DBTransactions.required()) {
            try {
                for (DynamicObject obj : objs) {
                    if (obj != null) {
                        saveOne(obj);
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** Deletes the rows of the entity that match the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        SqlQuery query = new SqlQuery(type);
        String select = query.sql("t0." + type.getIdColumn(), filters, null, 0);
        String sql = "DELETE FROM " + type.getTable() + " WHERE " + type.getIdColumn() + " IN (" + select + ")";
        return DBStore.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, query.params);
                return ps.executeUpdate();
            }
        });
    }

    private static void saveOne(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type.getTable() == null) {
            throw new IllegalArgumentException("not an entity object: " + type);
        }
        Long id = Values.toLong(obj.getPkValue());
        if (id == null || id == 0L) {
            id = ID.genLongId();
            obj.set("id", id);
        }
        writeRow(type, obj, id, null);
        for (Map.Entry<String, Object> e : new ArrayList<>(obj.values().entrySet())) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectType itemType = ((DynamicObjectCollection) e.getValue()).getItemType();
            if (itemType == null || itemType.getTable() == null || itemType.getOwnerColumn() == null) {
                continue;
            }
            long ownerId = id;
            DBStore.execute(connection -> {
                try (PreparedStatement ps = connection.prepareStatement(
                        "DELETE FROM " + itemType.getTable() + " WHERE " + itemType.getOwnerColumn() + " = ?")) {
                    ps.setLong(1, ownerId);
                    return ps.executeUpdate();
                }
            });
            int seq = 1;
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                Long rowId = Values.toLong(row.getPkValue());
                if (rowId == null || rowId == 0L) {
                    rowId = ID.genLongId();
                    row.set("id", rowId);
                }
                if (itemType.getProp("seq") != null && row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                seq++;
                writeRow(itemType, row, rowId, ownerId);
            }
        }
    }

    private static void writeRow(DynamicObjectType type, DynamicObject obj, long id, Long ownerId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Prop prop : type.getProps()) {
            if ("id".equals(prop.name)) {
                continue;
            }
            Object value = obj.get(prop.name);
            if (prop.isReference()) {
                Long refId = Values.toLong(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                value = refId == null ? 0L : refId;
            } else if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            } else {
                value = toColumn(value, prop.jdbcType);
            }
            if (value == null && !prop.nullable) {
                continue;
            }
            columns.add(prop.column);
            values.add(value);
        }
        DBStore.execute(connection -> {
            boolean exists;
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT 1 FROM " + type.getTable() + " WHERE " + type.getIdColumn() + " = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            StringBuilder sql = new StringBuilder();
            List<Object> params = new ArrayList<>(values);
            if (exists) {
                sql.append("UPDATE ").append(type.getTable()).append(" SET ");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
                }
                if (columns.isEmpty()) {
                    return 0;
                }
                sql.append(" WHERE ").append(type.getIdColumn()).append(" = ?");
                params.add(id);
            } else {
                List<String> all = new ArrayList<>(columns);
                all.add(0, type.getIdColumn());
                params.add(0, id);
                if (ownerId != null) {
                    all.add(type.getOwnerColumn());
                    params.add(ownerId);
                }
                sql.append("INSERT INTO ").append(type.getTable()).append(" (").append(String.join(", ", all))
                        .append(") VALUES (").append("?, ".repeat(all.size() - 1)).append("?)");
            }
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    private static void read(DynamicObject obj, List<Prop> props, ResultSet rs) throws SQLException {
        String lang = RequestContext.get().getLang().toString();
        for (int i = 0; i < props.size(); i++) {
            Prop prop = props.get(i);
            Object value = readValue(rs.getObject(i + 1));
            if (prop.isReference()) {
                Long refId = Values.toLong(value);
                value = refId == null || refId == 0L ? null
                        : DynamicObject.reference(EntityMetadataCache.getReferenceType(prop.refEntity), refId);
            } else if (prop.locale) {
                OrmLocaleValue text = new OrmLocaleValue();
                if (value != null) {
                    text.put(lang, value.toString());
                }
                value = text;
            }
            obj.putLoaded(prop.name, value);
        }
        obj.markLoaded();
    }

    // ---------------------------------------------------------------- values

    /** A value read from JDBC as the stand-in hands it out (text of CLOBs). */
    public static Object readValue(Object v) {
        if (v instanceof Clob) {
            return Values.toStringValue(v);
        }
        return v;
    }

    /** A value as it is bound to a statement parameter. */
    public static Object toJdbc(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)
                && !(v instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** A value converted for a column of the given JDBC type (booleans kept as "1"/"0" in text columns). */
    static Object toColumn(Object v, int jdbcType) {
        v = toJdbc(v);
        if (v == null) {
            return null;
        }
        switch (jdbcType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                if (v instanceof Boolean) {
                    return ((Boolean) v) ? "1" : "0";
                }
                return v instanceof String ? v : v.toString();
            case Types.BOOLEAN:
            case Types.BIT:
                return Values.toBoolean(v);
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                if (v instanceof Boolean) {
                    return ((Boolean) v) ? 1 : 0;
                }
                if (v instanceof String && ((String) v).trim().isEmpty()) {
                    return null;
                }
                return v;
            default:
                return v;
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, toJdbc(params.get(i)));
        }
    }

    static List<String> splitList(String text) {
        List<String> items = new ArrayList<>();
        if (text == null) {
            return items;
        }
        for (String item : text.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        return items;
    }

    // ---------------------------------------------------------------- SQL building

    /** A resolved name: its SQL expression and column type. */
    static final class Column {
        final String expr;
        final int jdbcType;

        Column(String expr, int jdbcType) {
            this.expr = expr;
            this.jdbcType = jdbcType;
        }
    }

    /** One SELECT on an entity: the joins its dotted names need, and its parameters. */
    static final class SqlQuery {
        final DynamicObjectType root;
        final Map<String, String> aliases = new LinkedHashMap<>();
        final StringBuilder joins = new StringBuilder();
        final List<Object> params = new ArrayList<>();

        SqlQuery(DynamicObjectType root) {
            this.root = root;
        }

        /**
         * "a" is column fa of the entity; "ref.b" joins the referenced entity's table; "id" and
         * "ref.id" read the id (the latter straight from the reference column).
         */
        Column resolve(String path) {
            String[] segments = path.trim().toLowerCase(Locale.ROOT).split("\\.");
            DynamicObjectType type = root;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segments.length; i++) {
                String seg = segments[i];
                boolean last = i == segments.length - 1;
                Prop prop = type.getProp(seg);
                if (prop == null) {
                    throw new IllegalArgumentException("no property '" + seg + "' in entity " + type.getName()
                            + " (reading '" + path + "' from " + root.getName() + ")");
                }
                if (last) {
                    return new Column(alias + "." + prop.column, prop.isReference() ? Types.BIGINT : prop.jdbcType);
                }
                if (!prop.isReference()) {
                    throw new IllegalArgumentException("'" + seg + "' of entity " + type.getName()
                            + " is not a reference (reading '" + path + "')");
                }
                if (i + 1 == segments.length - 1 && "id".equals(segments[i + 1])) {
                    return new Column(alias + "." + prop.column, Types.BIGINT);
                }
                String key = prefix + seg;
                String joined = aliases.get(key);
                DynamicObjectType target = EntityMetadataCache.getDataEntityType(prop.refEntity);
                if (joined == null) {
                    joined = "t" + (aliases.size() + 1);
                    aliases.put(key, joined);
                    joins.append(" LEFT JOIN ").append(target.getTable()).append(' ').append(joined).append(" ON ")
                            .append(joined).append('.').append(target.getIdColumn()).append(" = ").append(alias)
                            .append('.').append(prop.column);
                }
                type = target;
                alias = joined;
                prefix = key + ".";
            }
            throw new IllegalArgumentException("empty name");
        }

        String sql(String selectList, QFilter[] filters, String orderBy, int top) {
            String where = where(filters);
            String order = orderBy(orderBy);
            StringBuilder sql = new StringBuilder("SELECT ").append(selectList).append(" FROM ")
                    .append(root.getTable()).append(" t0").append(joins);
            if (!where.isEmpty()) {
                sql.append(" WHERE ").append(where);
            }
            if (!order.isEmpty()) {
                sql.append(" ORDER BY ").append(order);
            }
            if (top > 0) {
                sql.append(" LIMIT ").append(top);
            }
            return sql.toString();
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        parts.add("(" + condition(filter) + ")");
                    }
                }
            }
            return String.join(" AND ", parts);
        }

        private String condition(QFilter filter) {
            String sql = simple(filter);
            for (Object[] nest : filter.nests) {
                sql = "(" + sql + ") " + nest[0].toString().toUpperCase(Locale.ROOT) + " (" + condition((QFilter) nest[1]) + ")";
            }
            return sql;
        }

        private String simple(QFilter f) {
            Column column = resolve(f.property);
            String cp = f.cp;
            switch (cp) {
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                    if (f.value == null) {
                        if ("=".equals(cp)) {
                            return column.expr + " IS NULL";
                        }
                        if ("!=".equals(cp) || "<>".equals(cp)) {
                            return column.expr + " IS NOT NULL";
                        }
                    }
                    params.add(toColumn(f.value, column.jdbcType));
                    return column.expr + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
                case "in":
                case "not in": {
                    List<Object> values = valuesOf(f.value);
                    if (values.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    StringBuilder sb = new StringBuilder(column.expr).append("in".equals(cp) ? " IN (" : " NOT IN (");
                    for (int i = 0; i < values.size(); i++) {
                        sb.append(i == 0 ? "?" : ", ?");
                        params.add(toColumn(values.get(i), column.jdbcType));
                    }
                    return sb.append(')').toString();
                }
                case "like":
                case "not like":
                    params.add(f.value == null ? null : f.value.toString());
                    return column.expr + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
                case "is null":
                    return column.expr + " IS NULL";
                case "is not null":
                    return column.expr + " IS NOT NULL";
                default:
                    throw new IllegalArgumentException("unsupported filter operator '" + cp + "' on " + f.property);
            }
        }

        private static List<Object> valuesOf(Object value) {
            List<Object> values = new ArrayList<>();
            if (value == null) {
                return values;
            }
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else if (value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    values.add(Array.get(value, i));
                }
            } else {
                values.add(value);
            }
            return values;
        }

        String orderBy(String orderBy) {
            List<String> parts = new ArrayList<>();
            for (String item : splitList(orderBy)) {
                String[] words = item.split("\\s+");
                String direction = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " DESC" : "";
                parts.add(resolve(words[0]).expr + direction);
            }
            return String.join(", ", parts);
        }
    }
}
