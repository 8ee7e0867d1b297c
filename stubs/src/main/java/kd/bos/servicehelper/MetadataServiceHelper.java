// Stand-in for the platform class kd.bos.servicehelper.MetadataServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper;

public class MetadataServiceHelper {
    public static kd.bos.entity.MainEntityType getDataEntityType(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
