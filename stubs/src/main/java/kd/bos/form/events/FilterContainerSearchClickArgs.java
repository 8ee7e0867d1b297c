// Stand-in for the platform class kd.bos.form.events.FilterContainerSearchClickArgs (skeleton; members as the code uses them).
package kd.bos.form.events;

public class FilterContainerSearchClickArgs extends java.util.EventObject {
    public FilterContainerSearchClickArgs(Object source) { super(source); }
    public kd.bos.form.events.SearchClickEvent getSearchClickEvent() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
