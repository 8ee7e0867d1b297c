// Stand-in for the platform class kd.bos.form.control.events.BeforeClickEvent (skeleton; members as the code uses them).
package kd.bos.form.control.events;

public class BeforeClickEvent extends java.util.EventObject {
    public BeforeClickEvent(Object source) { super(source); }
    public Object getSource() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCancel(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
