// Stand-in for the platform class kd.bos.form.events.AfterQueryOfExportEvent (skeleton; members as the code uses them).
package kd.bos.form.events;

public class AfterQueryOfExportEvent extends java.util.EventObject {
    public AfterQueryOfExportEvent(Object source) { super(source); }
    public kd.bos.dataentity.entity.DynamicObject[] getQueryValues() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setQueryValues(kd.bos.dataentity.entity.DynamicObject[] p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
