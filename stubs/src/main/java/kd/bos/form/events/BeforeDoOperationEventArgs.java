// Stand-in for the platform class kd.bos.form.events.BeforeDoOperationEventArgs (skeleton; members as the code uses them).
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends java.util.EventObject {
    public BeforeDoOperationEventArgs(Object source) { super(source); }
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getSource() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCancel(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
