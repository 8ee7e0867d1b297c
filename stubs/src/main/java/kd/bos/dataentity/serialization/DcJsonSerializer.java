// Stand-in for the platform class kd.bos.dataentity.serialization.DcJsonSerializer (skeleton; members as the code uses them).
package kd.bos.dataentity.serialization;

public class DcJsonSerializer {
    public DcJsonSerializer() { }
    public DcJsonSerializer(kd.bos.dataentity.serialization.DynamicObjectSerializationBinder p0) { }
    public Object deserializeFromString(String p0, Object p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public String serializeToString(kd.bos.dataentity.entity.DynamicObject p0, Object p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public void setIsLocaleValueFull(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public void setSerializeComplexProperty(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
