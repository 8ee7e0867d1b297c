// Stand-in for the platform class kd.bos.dataentity.entity.DataEntityBase (skeleton; members as the code uses them).
package kd.bos.dataentity.entity;

public class DataEntityBase {
    public DataEntityBase() { }
    public Object getPkValue() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
