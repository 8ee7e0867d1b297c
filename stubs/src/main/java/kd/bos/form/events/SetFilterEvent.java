// Stand-in for the platform class kd.bos.form.events.SetFilterEvent: the filters and order of a list query about to run (mutable, for the list plug-ins).
package kd.bos.form.events;

public class SetFilterEvent extends java.util.EventObject {
    private final java.util.List<kd.bos.orm.query.QFilter> qFilters;
    private final java.util.List<kd.bos.orm.query.QFilter> customQFilters = new java.util.ArrayList<>();
    private String fieldName;
    private String orderBy;
    public SetFilterEvent(Object source) { this(source, new java.util.ArrayList<>(), null); }

    // Stand-in internal: built by the list page with the filters it has so far.
    public SetFilterEvent(Object source, java.util.List<kd.bos.orm.query.QFilter> qFilters, String fieldName) {
        super(source);
        this.qFilters = qFilters;
        this.fieldName = fieldName;
    }
    public void addCustomQFilter(kd.bos.orm.query.QFilter p0) {
        customQFilters.add(p0);
    }
    public String getFieldName() {
        return fieldName;
    }
    public String getOrderBy() {
        return orderBy;
    }
    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }
    public void setOrderBy(String p0) {
        this.orderBy = p0;
    }
}
