// Stand-in for the platform's kd.bos.entity.property.EntryProp: an entry (or sub-entry) collection property.
package kd.bos.entity.property;

public class EntryProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType;

    public EntryProp() { }

    // Stand-in internal.
    public EntryProp(String name, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType) {
        super(name, itemType.getTableName(), "entry");
        this.itemType = itemType;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
