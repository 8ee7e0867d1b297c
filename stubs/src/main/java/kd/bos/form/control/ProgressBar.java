// Stand-in for the platform class kd.bos.form.control.ProgressBar (skeleton; members as the code uses them).
package kd.bos.form.control;

public class ProgressBar extends kd.bos.form.control.Control {
    public ProgressBar() { }
    public void addProgressListener(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setPercent(int p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void start() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
