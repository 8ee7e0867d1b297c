// Stand-in for the platform class kd.bos.form.chart.ItemValue (skeleton; members as the code uses them).
package kd.bos.form.chart;

public class ItemValue {
    public ItemValue() { }
    public ItemValue(String p0, int p1, String p2) { }
}
