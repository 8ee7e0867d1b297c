// Stand-in for the platform class kd.bos.form.events.HyperLinkClickArgs (skeleton; members as the code uses them).
package kd.bos.form.events;

public class HyperLinkClickArgs extends java.util.EventObject {
    public HyperLinkClickArgs(Object source) { super(source); }
    public kd.bos.form.events.HyperLinkClickEvent getHyperLinkClickEvent() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCancel(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
