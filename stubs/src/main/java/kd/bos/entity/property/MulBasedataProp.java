// Stand-in for the platform class kd.bos.entity.property.MulBasedataProp (skeleton; members as the code uses them).
package kd.bos.entity.property;

public class MulBasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public MulBasedataProp() { }
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getItemType() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public void setBaseEntityId(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
