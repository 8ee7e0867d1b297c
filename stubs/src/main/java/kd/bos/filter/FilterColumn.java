// Stand-in for the platform class kd.bos.filter.FilterColumn (skeleton; members as the code uses them).
package kd.bos.filter;

public class FilterColumn {
    public FilterColumn() { }
    public String getFieldName() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
