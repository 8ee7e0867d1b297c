// Stand-in for the platform class kd.bos.entity.datamodel.events.ImportDataEventArgs (skeleton; members as the code uses them).
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs extends java.util.EventObject {
    public ImportDataEventArgs(Object source) { super(source); }
    public void addCancelMessage(int p0, int p1, String p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCancel(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
