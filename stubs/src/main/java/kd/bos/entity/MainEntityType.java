// Stand-in for the platform class kd.bos.entity.MainEntityType (skeleton; members as the code uses them).
package kd.bos.entity;

public class MainEntityType extends kd.bos.entity.EntityType {
    public MainEntityType() { }
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public String getAlias() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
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
