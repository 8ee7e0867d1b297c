// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: entity types read from metadata/<id>.json.
package kd.bos.entity;

public class EntityMetadataCache {
    public static kd.bos.entity.MainEntityType getDataEntityType(String entityId) {
        return kd.bos.stub.Meta.type(entityId);
    }

    /** The entity type restricted to some properties; the stand-in hands out the whole type. */
    public static Object getSubDataEntityType(String entityId, java.util.List<String> properties) {
        return kd.bos.stub.Meta.type(entityId);
    }
}
