// Stand-in for the platform class kd.bos.entity.datamodel.events.PackageDataEvent (skeleton; members as the code uses them).
package kd.bos.entity.datamodel.events;

public class PackageDataEvent extends java.util.EventObject {
    public PackageDataEvent(Object source) { super(source); }
    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getSource() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setFormatValue(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
