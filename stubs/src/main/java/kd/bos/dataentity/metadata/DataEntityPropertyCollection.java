// Stand-in for the platform class kd.bos.dataentity.metadata.DataEntityPropertyCollection (skeleton; members as the code uses them).
package kd.bos.dataentity.metadata;

public class DataEntityPropertyCollection extends java.util.ArrayList<kd.bos.dataentity.metadata.IDataEntityProperty> {
    public DataEntityPropertyCollection() { }
    public boolean containsKey(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public Object get(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
