// Stand-in for the platform class kd.bos.form.chart.ItemValue: one slice of a chart series (name, value, color).
package kd.bos.form.chart;

public class ItemValue {
    private final String name;
    private final int value;
    private final String color;

    public ItemValue(String p0, int p1, String p2) {
        this.name = p0;
        this.value = p1;
        this.color = p2;
    }

    @Override
    public String toString() {
        return name + "=" + value + (color == null ? "" : " " + color);
    }
}
