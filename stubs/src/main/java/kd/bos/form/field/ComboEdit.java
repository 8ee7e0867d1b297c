// Stand-in for the platform class kd.bos.form.field.ComboEdit: a drop-down field editor; the items and must-input set are recorded.
package kd.bos.form.field;

public class ComboEdit extends kd.bos.form.field.FieldEdit {
    public ComboEdit() { }
    public void setComboItems(java.util.List<kd.bos.form.field.ComboItem> p0) {
        record("comboItems", p0);
    }
    public void setMustInput(boolean p0) {
        record("mustInput", p0);
    }
}
