// Stand-in for the platform class kd.bos.form.events.SearchClickEvent (skeleton; members as the code uses them).
package kd.bos.form.events;

public class SearchClickEvent extends java.util.EventObject {
    public SearchClickEvent(Object source) { super(source); }
    public java.util.Map<String, java.util.List<java.util.Map<String, java.util.List<Object>>>> getFilterValues() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
