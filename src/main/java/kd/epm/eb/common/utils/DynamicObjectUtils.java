package kd.epm.eb.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves lists of entity objects.
 */
public class DynamicObjectUtils {

    /**
     * Inserts the new objects and updates the existing ones; an empty list does nothing.
     */
    public static void save(List<DynamicObject> objects) {
        // Null or empty returns before the platform is called.
        if (objects == null || objects.isEmpty()) {
            return;
        }
        // The whole list goes to the platform in one call.
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * Updates the objects; an empty list does nothing.
     */
    public static void update(List<DynamicObject> objects) {
        // Null or empty returns before the platform is called.
        if (objects == null || objects.isEmpty()) {
            return;
        }
        // Update only: the objects are written as existing rows.
        SaveServiceHelper.update(objects.toArray(new DynamicObject[0]));
    }
}
