// Stand-in for the platform class kd.bos.form.field.FieldEdit: the base of field editors on a form.
package kd.bos.form.field;

public class FieldEdit extends kd.bos.form.control.Control {
    public FieldEdit() { }
}
