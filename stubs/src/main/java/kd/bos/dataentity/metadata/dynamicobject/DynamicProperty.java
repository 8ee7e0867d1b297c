// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty (skeleton; members as the code uses them).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {
    public DynamicProperty() { }
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public String getName() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public Object getParent() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
