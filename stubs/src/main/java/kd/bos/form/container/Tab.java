// Stand-in for the platform class kd.bos.form.container.Tab (skeleton; members as the code uses them).
package kd.bos.form.container;

public class Tab extends kd.bos.form.control.Control {
    public Tab() { }
    public void addTabSelectListener(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
