// Stand-in for the platform class kd.bos.form.events.FilterContainerInitArgs: the set-up of a list's filter panel.
package kd.bos.form.events;

public class FilterContainerInitArgs extends java.util.EventObject {
    private final kd.bos.form.control.events.FilterContainerInitEvent event;
    public FilterContainerInitArgs(Object source) { this(new kd.bos.form.control.events.FilterContainerInitEvent(source)); }

    // Stand-in internal: built by the list page.
    public FilterContainerInitArgs(kd.bos.form.control.events.FilterContainerInitEvent event) {
        super(event.getSource());
        this.event = event;
    }
    public java.util.List<kd.bos.filter.FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }
    public Object getFilterColumn(String p0) {
        for (kd.bos.filter.FilterColumn c : event.getCommonFilterColumns()) {
            if (p0.equals(c.getFieldName())) {
                return c;
            }
        }
        return null;
    }
    public kd.bos.form.control.events.FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }
}
