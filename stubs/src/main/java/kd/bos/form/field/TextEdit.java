// Stand-in for the platform class kd.bos.form.field.TextEdit (skeleton; members as the code uses them).
package kd.bos.form.field;

public class TextEdit extends kd.bos.form.field.FieldEdit {
    public TextEdit() { }
    public String getKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
