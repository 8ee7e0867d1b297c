// Stand-in for the platform class kd.bos.list.ListFilterParameter: the filters of a list or lookup (a mutable list the code adds to).
package kd.bos.list;

public class ListFilterParameter {
    private java.util.List<kd.bos.orm.query.QFilter> qFilters = new java.util.ArrayList<>();
    private kd.bos.orm.query.QFilter filter;
    public ListFilterParameter() { }
    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }
    public void setFilter(kd.bos.orm.query.QFilter p0) {
        this.filter = p0;
    }
    public void setQFilters(java.util.List<kd.bos.orm.query.QFilter> p0) {
        this.qFilters = p0;
    }
}
