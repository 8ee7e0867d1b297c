// Stand-in for the platform class kd.bos.form.events.FilterContainerInitArgs (skeleton; members as the code uses them).
package kd.bos.form.events;

public class FilterContainerInitArgs extends java.util.EventObject {
    public FilterContainerInitArgs(Object source) { super(source); }
    public java.util.List<kd.bos.filter.FilterColumn> getCommonFilterColumns() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getFilterColumn(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.form.control.events.FilterContainerInitEvent getFilterContainerInitEvent() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
