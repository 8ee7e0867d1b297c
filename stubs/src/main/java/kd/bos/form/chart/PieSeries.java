// Stand-in for the platform class kd.bos.form.chart.PieSeries: a series of a pie chart; its data is shown when the chart is bound.
package kd.bos.form.chart;

public class PieSeries {
    private final String name;
    private kd.bos.form.chart.ItemValue[] data = new kd.bos.form.chart.ItemValue[0];
    private final java.util.Map<String, Object> props = new java.util.LinkedHashMap<>();

    public PieSeries(String name) {
        this.name = name;
    }

    public void setData(kd.bos.form.chart.ItemValue[] p0) {
        this.data = p0 == null ? new kd.bos.form.chart.ItemValue[0] : p0.clone();
    }

    public void setLabel(kd.bos.form.chart.Label p0) {
        props.put("label", p0);
    }

    public void setPropValue(String p0, java.util.Map p1) {
        props.put(p0, p1);
    }

    public void setRadius(String p0) {
        props.put("radius", p0);
    }

    @Override
    public String toString() {
        return name + " " + java.util.Arrays.toString(data);
    }
}
