// Stand-in for the platform class kd.bos.ext.form.control.CustomControl (skeleton; members as the code uses them).
package kd.bos.ext.form.control;

public class CustomControl extends kd.bos.form.control.Control {
    public CustomControl() { }
    public void setData(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
