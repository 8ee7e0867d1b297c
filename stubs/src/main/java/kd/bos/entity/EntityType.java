// Stand-in for the platform class kd.bos.entity.EntityType (skeleton; members as the code uses them).
package kd.bos.entity;

public class EntityType extends kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType {
    public EntityType() { }
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public String getName() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
