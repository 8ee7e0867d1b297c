// Stand-in for the platform class kd.bos.algo.JoinType: the members the code uses.
package kd.bos.algo;

public class JoinType {
    public static final kd.bos.algo.JoinType INNER = new kd.bos.algo.JoinType("INNER");
    public static final kd.bos.algo.JoinType LEFT = new kd.bos.algo.JoinType("LEFT");
    private final String name;
    protected JoinType(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
}
