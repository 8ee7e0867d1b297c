// Stand-in for the platform class kd.bos.form.control.Button (skeleton; members as the code uses them).
package kd.bos.form.control;

public class Button extends kd.bos.form.control.Control {
    public Button() { }
    public void addClickListener(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
