// Stand-in for the platform class kd.bos.form.chart.Label: the label style of a chart series (kept, not drawn).
package kd.bos.form.chart;

public class Label {
    private String formatter;
    private kd.bos.form.chart.Position position;
    private boolean show;

    public Label() { }

    public void setFormatter(String p0) {
        this.formatter = p0;
    }

    public void setPosition(kd.bos.form.chart.Position p0) {
        this.position = p0;
    }

    public void setShow(boolean p0) {
        this.show = p0;
    }

    @Override
    public String toString() {
        return "label " + formatter + " " + position + (show ? "" : " hidden");
    }
}
