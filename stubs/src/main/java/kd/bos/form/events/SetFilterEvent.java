// Stand-in for the platform class kd.bos.form.events.SetFilterEvent (skeleton; members as the code uses them).
package kd.bos.form.events;

public class SetFilterEvent extends java.util.EventObject {
    public SetFilterEvent(Object source) { super(source); }
    public void addCustomQFilter(kd.bos.orm.query.QFilter p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getFieldName() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getOrderBy() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setOrderBy(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
