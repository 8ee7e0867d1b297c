// Stand-in for the platform class kd.bos.dataentity.metadata.IDataEntityProperty (skeleton; members as the code uses them).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    default String getAlias() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default String getName() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
