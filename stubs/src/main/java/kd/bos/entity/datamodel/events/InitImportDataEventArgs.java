// Stand-in for the platform class kd.bos.entity.datamodel.events.InitImportDataEventArgs (skeleton; members as the code uses them).
package kd.bos.entity.datamodel.events;

public class InitImportDataEventArgs extends java.util.EventObject {
    public InitImportDataEventArgs(Object source) { super(source); }
    public java.util.List<java.util.Map<String, Object>> getSourceDataList() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
