// Stand-in for the application platform: deletes the rows of an entity that match the filters.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
