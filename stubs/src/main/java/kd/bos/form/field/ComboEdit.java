// Stand-in for the platform class kd.bos.form.field.ComboEdit (skeleton; members as the code uses them).
package kd.bos.form.field;

public class ComboEdit extends kd.bos.form.field.FieldEdit {
    public ComboEdit() { }
    public void setComboItems(java.util.List<kd.bos.form.field.ComboItem> p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setMustInput(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
