// Stand-in for the platform class kd.bos.form.field.FlexEdit (skeleton; members as the code uses them).
package kd.bos.form.field;

public class FlexEdit extends kd.bos.form.field.FieldEdit {
    public FlexEdit() { }
    public void setMustInput(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
