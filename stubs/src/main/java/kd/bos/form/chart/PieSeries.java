// Stand-in for the platform class kd.bos.form.chart.PieSeries (skeleton; members as the code uses them).
package kd.bos.form.chart;

public class PieSeries {
    public PieSeries() { }
    public void setData(kd.bos.form.chart.ItemValue[] p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setLabel(kd.bos.form.chart.Label p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setPropValue(String p0, java.util.Map p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setRadius(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
