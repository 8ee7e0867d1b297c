// Stand-in for the platform class kd.bos.form.events.HyperLinkClickEvent (skeleton; members as the code uses them).
package kd.bos.form.events;

public class HyperLinkClickEvent extends java.util.EventObject {
    public HyperLinkClickEvent(Object source) { super(source); }
    public String getFieldName() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public int getRowIndex() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getSource() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
