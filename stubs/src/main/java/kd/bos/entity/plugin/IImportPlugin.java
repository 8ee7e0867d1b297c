// Stand-in for the platform class kd.bos.entity.plugin.IImportPlugin: an import operation plug-in; the import host calls it per row and after the import.
package kd.bos.entity.plugin;

public interface IImportPlugin {
    boolean beforeImportData(java.util.Map<String, Object> p0, java.util.Map<String, Object> p1, java.util.List<kd.bos.entity.plugin.ImportLogger.ImportLog> p2);
    default void afterImportData(java.util.List<Object> p0, java.util.List<kd.bos.entity.plugin.ImportLogger.ImportLog> p1) {
    }
}
