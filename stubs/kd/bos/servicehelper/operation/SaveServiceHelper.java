// Stand-in for the application platform: saves data objects to the stand-in database (insert, or update of the row
// with the object's id; an object with id 0 gets a new id).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.EntityStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = dataEntities[i] == null ? null : dataEntities[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        EntityStore.save(new DynamicObject[]{dataEntity});
    }
}
