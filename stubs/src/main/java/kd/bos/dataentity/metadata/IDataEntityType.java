// Stand-in for the platform class kd.bos.dataentity.metadata.IDataEntityType (skeleton; members as the code uses them).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    default kd.bos.dataentity.metadata.DataEntityPropertyCollection getProperties() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
