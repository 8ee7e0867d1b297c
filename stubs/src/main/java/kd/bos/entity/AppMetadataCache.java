// Stand-in for the platform class kd.bos.entity.AppMetadataCache (skeleton; members as the code uses them).
package kd.bos.entity;

public class AppMetadataCache {
    public static kd.bos.entity.AppInfo getAppInfo(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
