// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection: a list of data objects (entry rows, query rows) that can add new rows of its item type.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends java.util.ArrayList<kd.bos.dataentity.entity.DynamicObject> {
    private DynamicObjectType itemType;
    private DynamicObject parent;

    public DynamicObjectCollection() { }

    // Stand-in internal: a collection of rows of itemType held by parent.
    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    // Stand-in internal.
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public kd.bos.dataentity.entity.DynamicObject addNew() {
        DynamicObjectType t = itemType;
        if (t == null && !isEmpty()) {
            t = get(0).getDynamicObjectType();
        }
        DynamicObject row = new DynamicObject(t);
        row.setParent(parent);
        add(row);
        if (t != null && t.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null && row.getParent() == null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
