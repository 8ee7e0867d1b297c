// Stand-in for the platform class kd.bos.form.control.Toolbar (skeleton; members as the code uses them).
package kd.bos.form.control;

public class Toolbar extends kd.bos.form.control.Control {
    public Toolbar() { }
    public void addItemClickListener(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
