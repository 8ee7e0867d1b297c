// Stand-in for the platform class kd.bos.filter.CommonFilterColumn: a common column of a list's filter panel (combo items, default values, the user's choice).
package kd.bos.filter;

public class CommonFilterColumn extends kd.bos.filter.FilterColumn {
    private java.util.List<kd.bos.form.field.ComboItem> comboItems = new java.util.ArrayList<>();
    private String defaultValue;
    private Object defaultValues;
    private java.util.List<Object> selectValue;
    public CommonFilterColumn() { }
    public java.util.List<kd.bos.form.field.ComboItem> getComboItems() {
        return comboItems;
    }
    public String getFieldName() {
        return super.getFieldName();
    }
    public void setComboItems(java.util.List<kd.bos.form.field.ComboItem> p0) {
        this.comboItems = p0 == null ? new java.util.ArrayList<>() : p0;
    }
    public void setDefValue(String p0) {
        this.defaultValue = p0;
    }
    public void setDefaultValue(String p0) {
        this.defaultValue = p0;
    }
    public void setDefaultValues(Object p0) {
        this.defaultValues = p0;
    }
}
