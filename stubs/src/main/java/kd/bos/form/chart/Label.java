// Stand-in for the platform class kd.bos.form.chart.Label (skeleton; members as the code uses them).
package kd.bos.form.chart;

public class Label {
    public Label() { }
    public void setFormatter(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setPosition(kd.bos.form.chart.Position p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setShow(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
