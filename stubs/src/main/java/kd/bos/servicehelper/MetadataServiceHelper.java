// Stand-in for the platform's kd.bos.servicehelper.MetadataServiceHelper: entity types read from metadata/<id>.json.
package kd.bos.servicehelper;

public class MetadataServiceHelper {
    public static kd.bos.entity.MainEntityType getDataEntityType(String entityId) {
        return kd.bos.stub.Meta.type(entityId);
    }
}
