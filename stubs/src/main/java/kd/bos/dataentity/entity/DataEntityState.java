// Stand-in for the platform class kd.bos.dataentity.entity.DataEntityState (skeleton; members as the code uses them).
package kd.bos.dataentity.entity;

public class DataEntityState {
    public DataEntityState() { }
    public boolean getFromDatabase() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public void setDirty(kd.bos.dataentity.metadata.ISimpleProperty p0, boolean p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
