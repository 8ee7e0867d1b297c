// Stand-in for the platform class kd.bos.algo.DataType: the members the code uses.
package kd.bos.algo;

public class DataType {
    public static final kd.bos.algo.DataType BigDecimalType = new kd.bos.algo.DataType("BigDecimalType");
    public static final kd.bos.algo.DataType LongType = new kd.bos.algo.DataType("LongType");
    public static final kd.bos.algo.DataType StringType = new kd.bos.algo.DataType("StringType");
    private final String name;
    protected DataType(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
}
