// Stand-in for the platform class kd.bos.form.control.Label (skeleton; members as the code uses them).
package kd.bos.form.control;

public class Label extends kd.bos.form.control.Control {
    public Label() { }
    public void setText(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
