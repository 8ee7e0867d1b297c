// Stand-in for the platform class kd.bos.entity.property.BasedataProp (skeleton; members as the code uses them).
package kd.bos.entity.property;

public class BasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public BasedataProp() { }
    public void setBaseEntityId(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public void setComplexType(kd.bos.entity.MainEntityType p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
