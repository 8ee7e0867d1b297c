// Stand-in for the platform class kd.bos.form.field.events.BeforeF7SelectEvent (skeleton; members as the code uses them).
package kd.bos.form.field.events;

public class BeforeF7SelectEvent extends java.util.EventObject {
    public BeforeF7SelectEvent(Object source) { super(source); }
    public Object getFormShowParameter() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public int getRow() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCancel(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
