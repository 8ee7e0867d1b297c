// Stand-in for the platform class kd.bos.form.control.events.FilterContainerInitEvent (skeleton; members as the code uses them).
package kd.bos.form.control.events;

public class FilterContainerInitEvent extends java.util.EventObject {
    public FilterContainerInitEvent(Object source) { super(source); }
    public java.util.List<kd.bos.filter.FilterColumn> getCommonFilterColumns() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
