// Stand-in for the platform class kd.bos.form.control.events.BeforeItemClickEvent (skeleton; members as the code uses them).
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends java.util.EventObject {
    public BeforeItemClickEvent(Object source) { super(source); }
    public String getItemKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCancel(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
