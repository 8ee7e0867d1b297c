// Stand-in for the platform class kd.bos.form.control.TreeMenu (skeleton; members as the code uses them).
package kd.bos.form.control;

public class TreeMenu extends kd.bos.form.control.Control {
    public TreeMenu() { }
    public void addTreeMenuClickListener(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
