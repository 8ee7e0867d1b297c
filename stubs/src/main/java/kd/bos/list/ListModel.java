// Stand-in for the platform's list model: the entity type a list shows.
package kd.bos.list;

public class ListModel {
    private String entityId;
    public ListModel() { }
    public kd.bos.entity.EntityType getDataEntityType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId);
    }
}
