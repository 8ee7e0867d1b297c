// Stand-in for the platform class kd.bos.form.chart.PieChart: a pie chart control; binding its data shows the series to the user.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends kd.bos.form.control.Control {
    private final List<PieSeries> series = new ArrayList<>();

    public PieChart() { }

    /** Shows the chart's series (the runner prints them). */
    public void bindData(kd.bos.form.BindingContext p0) {
        record("series", series.toString());
        kd.bos.stub.runner.Host.say("[chart] " + getKey() + " " + series);
    }

    public void clearData() {
        series.clear();
    }

    public kd.bos.form.chart.PieSeries createPieSeries(String p0) {
        PieSeries s = new PieSeries(p0);
        series.add(s);
        return s;
    }

    public void setLegendPropValue(String p0, Object p1) {
        record("legend." + p0, p1);
    }

    public void setLegendVertical(boolean p0) {
        record("legendVertical", p0);
    }

    public void setShowLegend(boolean p0) {
        record("showLegend", p0);
    }

    public void setShowTitle(boolean p0) {
        record("showTitle", p0);
    }

    public void setTitlePropValue(String p0, Object p1) {
        record("title." + p0, p1);
    }
}
