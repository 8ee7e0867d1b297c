// Stand-in for the platform class kd.bos.form.control.events.FilterContainerInitEvent: the common filter columns of a list's filter panel (mutable).
package kd.bos.form.control.events;

public class FilterContainerInitEvent extends java.util.EventObject {
    private final java.util.List<kd.bos.filter.FilterColumn> commonFilterColumns;
    public FilterContainerInitEvent(Object source) { this(source, new java.util.ArrayList<>()); }

    // Stand-in internal: built by the list page.
    public FilterContainerInitEvent(Object source, java.util.List<kd.bos.filter.FilterColumn> columns) {
        super(source);
        this.commonFilterColumns = columns;
    }
    public java.util.List<kd.bos.filter.FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
