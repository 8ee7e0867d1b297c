// Stand-in for the platform class kd.bos.form.control.events.ItemClickEvent (skeleton; members as the code uses them).
package kd.bos.form.control.events;

public class ItemClickEvent extends java.util.EventObject {
    public ItemClickEvent(Object source) { super(source); }
    public String getItemKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getOperationKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
