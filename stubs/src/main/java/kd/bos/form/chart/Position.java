// Stand-in for the platform class kd.bos.form.chart.Position: the members the code uses.
package kd.bos.form.chart;

public class Position {
    public static final kd.bos.form.chart.Position insideTopRight = new kd.bos.form.chart.Position("insideTopRight");
    private final String name;
    protected Position(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
}
