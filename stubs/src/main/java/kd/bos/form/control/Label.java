// Stand-in for the platform class kd.bos.form.control.Label: a text label; the text set is recorded.
package kd.bos.form.control;

public class Label extends kd.bos.form.control.Control {
    public Label() { }
    public void setText(Object p0) {
        record("text", p0);
    }
}
