// Stand-in for the application platform: loads whole data objects of an entity (all its properties; references read
// as DynamicObjects, their rows read when first used). The "FromCache" forms read the same store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return EntityStore.newObject(entityName);
    }

    /** The selected fields are all read: every property of the entity is loaded. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.load(entityName, filters, null);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // selectProperties is ignored, so every property is loaded; the platform loads only the
        // selected properties.
        return EntityStore.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = EntityStore.load(entityName, filters, null);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return EntityStore.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        DynamicObject[] objs = EntityStore.load(entityName, filters, null);
        return objs.length == 0 ? null : objs[0];
    }

    /** Objects by their ids (Long keys), in the order of the ids. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        DynamicObjectType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
        return byPk(EntityStore.load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(EntityStore.load(entityName, filters, null));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
