// Stand-in for the platform class kd.bos.entity.plugin.IImportPlugin (skeleton; members as the code uses them).
package kd.bos.entity.plugin;

public interface IImportPlugin {
    default boolean beforeImportData(java.util.Map<String, Object> p0, java.util.Map<String, Object> p1, java.util.List<kd.bos.entity.plugin.ImportLogger.ImportLog> p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    default void afterImportData(java.util.List<Object> p0, java.util.List<kd.bos.entity.plugin.ImportLogger.ImportLog> p1) {
    }
}
