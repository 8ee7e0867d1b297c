// Stand-in for the platform class kd.bos.form.events.FilterColumnSetFilterEvent: the filter of one filter-panel column about to be built, with the panel's values.
package kd.bos.form.events;

public class FilterColumnSetFilterEvent extends kd.bos.form.events.SetFilterEvent {
    private final java.util.Map<String, java.util.List<Object>> commonFilterValues;
    public FilterColumnSetFilterEvent(Object source) { this(source, null, new java.util.HashMap<>()); }

    // Stand-in internal: built by the list page for one column.
    public FilterColumnSetFilterEvent(Object source, String fieldName, java.util.Map<String, java.util.List<Object>> commonFilterValues) {
        super(source, new java.util.ArrayList<>(), fieldName);
        this.commonFilterValues = commonFilterValues;
    }
    public java.util.List<Object> getCommonFilterValue(String p0) {
        return commonFilterValues.get(p0);
    }
}
