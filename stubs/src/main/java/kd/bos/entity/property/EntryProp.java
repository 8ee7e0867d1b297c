// Stand-in for the platform class kd.bos.entity.property.EntryProp (skeleton; members as the code uses them).
package kd.bos.entity.property;

public class EntryProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public EntryProp() { }
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
