// Stand-in for the platform class kd.bos.form.events.BeforeClosedEvent (skeleton; members as the code uses them).
package kd.bos.form.events;

public class BeforeClosedEvent extends java.util.EventObject {
    public BeforeClosedEvent(Object source) { super(source); }
    public void setCancel(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
