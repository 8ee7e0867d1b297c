// Stand-in for the platform class kd.bos.entity.datamodel.events.BeforeImportDataEventArgs (skeleton; members as the code uses them).
package kd.bos.entity.datamodel.events;

public class BeforeImportDataEventArgs extends java.util.EventObject {
    public BeforeImportDataEventArgs(Object source) { super(source); }
    public java.util.Map<String, Object> getSourceData() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCancel(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCancelMessage(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
