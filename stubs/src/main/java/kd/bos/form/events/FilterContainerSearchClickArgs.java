// Stand-in for the platform class kd.bos.form.events.FilterContainerSearchClickArgs: a search click on a list's filter panel.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs extends java.util.EventObject {
    private final kd.bos.form.events.SearchClickEvent searchClickEvent;
    public FilterContainerSearchClickArgs(Object source) { this(new kd.bos.form.events.SearchClickEvent(source)); }

    // Stand-in internal: built by the list page.
    public FilterContainerSearchClickArgs(kd.bos.form.events.SearchClickEvent event) {
        super(event.getSource());
        this.searchClickEvent = event;
    }
    public kd.bos.form.events.SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
