// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType (skeleton; members as the code uses them).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {
    public DynamicObjectType() { }
    public String getName() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.dataentity.metadata.DataEntityPropertyCollection getProperties() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public Object getProperty(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
