// Stand-in for the platform class kd.bos.form.field.events.BeforeFilterF7SelectEvent: a base-data lookup opened on a filter-panel column; the plug-ins add the lookup's filters.
package kd.bos.form.field.events;

public class BeforeFilterF7SelectEvent extends java.util.EventObject {
    private String fieldName;
    private final java.util.List<kd.bos.orm.query.QFilter> qfilters = new java.util.ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source) { super(source); }

    // Stand-in internal: the lookup of the filter column with this field name.
    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public java.util.List<kd.bos.orm.query.QFilter> getQfilters() {
        return qfilters;
    }
}
