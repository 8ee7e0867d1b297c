// Stand-in for the platform class kd.bos.dataentity.serialization.DynamicObjectSerializationBinder (skeleton; members as the code uses them).
package kd.bos.dataentity.serialization;

public class DynamicObjectSerializationBinder {
    public DynamicObjectSerializationBinder() { }
    public DynamicObjectSerializationBinder(Object p0) { }
    public void setOnlyDbProperty(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
