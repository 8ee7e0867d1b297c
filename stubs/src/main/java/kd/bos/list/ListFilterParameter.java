// Stand-in for the platform class kd.bos.list.ListFilterParameter (skeleton; members as the code uses them).
package kd.bos.list;

public class ListFilterParameter {
    public ListFilterParameter() { }
    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setFilter(kd.bos.orm.query.QFilter p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setQFilters(java.util.List<kd.bos.orm.query.QFilter> p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
