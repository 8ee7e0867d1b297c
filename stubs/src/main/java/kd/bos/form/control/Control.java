// Stand-in for the platform class kd.bos.form.control.Control (skeleton; members as the code uses them).
package kd.bos.form.control;

public class Control {
    public Control() { }
    public String getKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
