// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection (skeleton; members as the code uses them).
package kd.bos.dataentity.entity;

public class DynamicObjectCollection extends java.util.ArrayList<kd.bos.dataentity.entity.DynamicObject> {
    public DynamicObjectCollection() { }
    public kd.bos.dataentity.entity.DynamicObject addNew() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
