// Stand-in for the platform class kd.bos.form.field.TextEdit: a text field editor.
package kd.bos.form.field;

public class TextEdit extends kd.bos.form.field.FieldEdit {
    public TextEdit() { }
    public String getKey() {
        return super.getKey();
    }
}
