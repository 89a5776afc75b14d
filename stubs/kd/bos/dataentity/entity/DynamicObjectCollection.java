// Stand-in for the application platform: a list of data objects (query rows, or the rows of an entry).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /**
     * Adds a new row of the item type and returns it.
     */
    public DynamicObject addNew() {
        DynamicObjectType type = itemType != null ? itemType : new DynamicObjectType("entry", null, null, null, true);
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
