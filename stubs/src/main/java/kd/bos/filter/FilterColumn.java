// Stand-in for the platform class kd.bos.filter.FilterColumn: a column of a list's filter panel (its field name, e.g. org.id or costcenter.name).
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;
    public FilterColumn() { }
    public String getFieldName() {
        return fieldName;
    }
}
