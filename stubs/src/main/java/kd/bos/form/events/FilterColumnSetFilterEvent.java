// Stand-in for the platform class kd.bos.form.events.FilterColumnSetFilterEvent (skeleton; members as the code uses them).
package kd.bos.form.events;

public class FilterColumnSetFilterEvent extends kd.bos.form.events.SetFilterEvent {
    public FilterColumnSetFilterEvent(Object source) { super(source); }
    public java.util.List<Object> getCommonFilterValue(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
