// Stand-in for the application platform: the type of a data object, i.e. an entity and its properties. Entity types
// are read from the schema (see EntityMetadataCache): table t_<entity>, property p = column f<p>, id = fid, a
// reference p = column f<p>id marked "-- ref:<entity>" in the schema, name/simplename/description multi-language
// text. Query rows get a type whose properties are the selected names. Names are case-insensitive.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One property: its column, the referenced entity (references only), its default value. */
    public static final class Prop implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String name;
        public final String column;
        public final String refEntity;
        public final boolean locale;
        public final int jdbcType;
        public final boolean nullable;
        public final Object defaultValue;

        public Prop(String name, String column, String refEntity, boolean locale, int jdbcType, boolean nullable,
                Object defaultValue) {
            this.name = name;
            this.column = column;
            this.refEntity = refEntity;
            this.locale = locale;
            this.jdbcType = jdbcType;
            this.nullable = nullable;
            this.defaultValue = defaultValue;
        }

        public boolean isReference() {
            return refEntity != null;
        }
    }

    private final String name;
    private final String table;
    private final String idColumn;
    private final String ownerColumn;
    private final boolean open;
    private final Map<String, Prop> props = new LinkedHashMap<>();

    /**
     * @param table       the table, or null for query rows and entries kept in memory only
     * @param idColumn    the id column (fid; fentryid for an entry table)
     * @param ownerColumn the column holding the owning row's id (entry tables), else null
     * @param open        whether properties not declared may be set (entries kept in memory only)
     */
    public DynamicObjectType(String name, String table, String idColumn, String ownerColumn, boolean open) {
        this.name = name;
        this.table = table;
        this.idColumn = idColumn;
        this.ownerColumn = ownerColumn;
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public String getOwnerColumn() {
        return ownerColumn;
    }

    public boolean isOpen() {
        return open;
    }

    public void addProp(Prop prop) {
        props.put(prop.name.toLowerCase(Locale.ROOT), prop);
    }

    /** The property of that name (any case), or null. */
    public Prop getProp(String propName) {
        return props.get(propName.toLowerCase(Locale.ROOT));
    }

    public Collection<Prop> getProps() {
        return Collections.unmodifiableCollection(props.values());
    }

    @Override
    public String toString() {
        return name + props.keySet();
    }
}
