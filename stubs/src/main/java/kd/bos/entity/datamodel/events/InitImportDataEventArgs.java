// Stand-in for the platform class kd.bos.entity.datamodel.events.InitImportDataEventArgs: the source rows of an import, before the first is imported.
package kd.bos.entity.datamodel.events;

public class InitImportDataEventArgs extends java.util.EventObject {
    private final java.util.List<java.util.Map<String, Object>> sourceDataList;
    public InitImportDataEventArgs(Object source) { this(source, new java.util.ArrayList<>()); }

    // Stand-in internal: built by the import host.
    public InitImportDataEventArgs(Object source, java.util.List<java.util.Map<String, Object>> rows) {
        super(source);
        this.sourceDataList = rows;
    }
    public java.util.List<java.util.Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}
