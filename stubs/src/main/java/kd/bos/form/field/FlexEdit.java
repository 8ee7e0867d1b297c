// Stand-in for the platform class kd.bos.form.field.FlexEdit: a flex (auxiliary property) field editor.
package kd.bos.form.field;

public class FlexEdit extends kd.bos.form.field.FieldEdit {
    public FlexEdit() { }
    public void setMustInput(Object p0) {
        record("mustInput", p0);
    }
}
