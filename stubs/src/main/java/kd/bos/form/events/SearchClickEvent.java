// Stand-in for the platform class kd.bos.form.events.SearchClickEvent: a search on a list's filter panel with the panel's values ("customfilter": FieldName/Value lists).
package kd.bos.form.events;

public class SearchClickEvent extends java.util.EventObject {
    private final java.util.Map<String, java.util.List<java.util.Map<String, java.util.List<Object>>>> filterValues;
    public SearchClickEvent(Object source) { this(source, new java.util.HashMap<>()); }

    // Stand-in internal: built by the list page.
    public SearchClickEvent(Object source, java.util.Map<String, java.util.List<java.util.Map<String, java.util.List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }
    public java.util.Map<String, java.util.List<java.util.Map<String, java.util.List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
