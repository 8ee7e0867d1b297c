// Stand-in for the platform class kd.bos.form.control.events.TabSelectEvent (skeleton; members as the code uses them).
package kd.bos.form.control.events;

public class TabSelectEvent extends java.util.EventObject {
    public TabSelectEvent(Object source) { super(source); }
    public String getTabKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
