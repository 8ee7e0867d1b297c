// Stand-in for the platform class kd.bos.filter.CommonFilterColumn (skeleton; members as the code uses them).
package kd.bos.filter;

public class CommonFilterColumn extends kd.bos.filter.FilterColumn {
    public CommonFilterColumn() { }
    public java.util.List<kd.bos.form.field.ComboItem> getComboItems() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getFieldName() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setComboItems(java.util.List<kd.bos.form.field.ComboItem> p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setDefValue(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setDefaultValue(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setDefaultValues(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
